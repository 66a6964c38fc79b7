/*
 * Shows an update page with a title and the installed version name, and composes UpdateDialog over
 * it inside the app theme. The companion flag is a process-wide switch: onCreate reads and clears
 * it, then starts UpdateManager.check once in the background. Each onResume passes the activity to
 * UpdateManager.resumeInstall, so an install can continue whenever the page comes back to the
 * front.
 */
package com.zenlaren.audio.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.zenlaren.audio.R
import com.zenlaren.audio.ui.theme.PageBlack
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary
import com.zenlaren.audio.ui.theme.ZenlaRenAudioTheme
import com.zenlaren.audio.update.UpdateDialog
import com.zenlaren.audio.update.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The drawer's update page: shows the installed version and checks for a newer one. */
class SiteActivity : AppCompatActivity() {
    companion object {
        /** Set by the drawer's menu_update row; the next SiteActivity runs the check once. */
        var shouldAutoCheckUpdate = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldAutoCheckUpdate) {
            // The flag is cleared before the check starts, so a later onCreate in the same process
            // does not check again unless the flag is set anew. A configuration change is one case
            // that would trigger such an onCreate.
            shouldAutoCheckUpdate = false
            // The check runs on the IO dispatcher inside lifecycleScope, so it stays off the main
            // thread and is cancelled when the activity is destroyed.
            lifecycleScope.launch(Dispatchers.IO) { UpdateManager.check(this@SiteActivity) }
        }
        setContent {
            ZenlaRenAudioTheme {
                Column(Modifier.fillMaxSize().background(PageBlack).padding(20.dp)) {
                    Text(
                        stringResource(R.string.menu_update),
                        color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    )
                    // current_version is a format string; the version name from UpdateManager
                    // fills its argument.
                    Text(
                        stringResource(R.string.current_version, UpdateManager.currentVersionName(this@SiteActivity)),
                        color = TextSecondary, fontSize = 14.sp,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
                // UpdateDialog comes after the Column inside the theme, so it is composed on top
                // of the page content.
                UpdateDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // An install started from here that waited for Settings continues on return.
        UpdateManager.resumeInstall(this)
    }
}
