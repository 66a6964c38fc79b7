/*
 * Starts the app by initialising AppStore and then, on an IO coroutine, setting ApiClient's base
 * URL from the stored server URL before running the update check. Meanwhile the UI composes
 * AudioRoot and UpdateDialog inside the theme. Each onResume asks UpdateManager to resume
 * installing.
 */
package com.zenlaren.audio

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.api.ApiClient
import com.zenlaren.audio.ui.AudioRoot
import com.zenlaren.audio.ui.theme.ZenlaRenAudioTheme
import com.zenlaren.audio.update.UpdateDialog
import com.zenlaren.audio.update.UpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the coroutine below reads the stored URL.
        AppStore.init(this)
        CoroutineScope(Dispatchers.IO).launch {
            // Fall back to the default server when no custom URL is stored
            ApiClient.baseUrl = AppStore.serverUrlBlocking().ifBlank { "https://speaker-app.example" }
            // Runs only after baseUrl is assigned, because it is in the same coroutine.
            UpdateManager.check(this@MainActivity)
        }
        setContent {
            ZenlaRenAudioTheme {
                AudioRoot()
                UpdateDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        UpdateManager.resumeInstall(this)
    }
}
