package com.zenlaren.audio.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.zenlaren.audio.R
import com.zenlaren.audio.ui.theme.TextSecondary

/**
 * The update dialog's button labels, held in vals so each lambda is created once.
 */
internal object UpdateDialogLabels {
    /**
     * updateLabel reads UpdateManager.downloadFailed when it composes, and its text color
     * 0xFF06101A equals onPrimary in DarkColorScheme.
     */
    object Buttons {
        // "Later" label of the outlined button
        internal val laterLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.later),
                color = TextSecondary
            )
        }

        // Label of the main button: "Retry" after a failed download, otherwise "Update now"
        internal val updateLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(
                    if (UpdateManager.downloadFailed) R.string.retry else R.string.update_now
                ),
                color = Color(0xFF06101A),
                fontWeight = FontWeight.Bold
            )
        }
    }
}
