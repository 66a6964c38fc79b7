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
 * Cached composable singletons to prevent recreation on recomposition.
 */
internal object ComposableSingletons {
    /**
     * Labels are held in vals, so each lambda is created once. lambda_2 reads
     * UpdateManager.downloadFailed when it composes, and its text color 0xFF06101A equals
     * onPrimary in DarkColorScheme.
     */
    object UpdateManagerKt {
        // "Later" label of the outlined button
        internal val lambda_1: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.later),
                color = TextSecondary
            )
        }

        // Label of the main button: "Retry" after a failed download, otherwise "Update now"
        internal val lambda_2: @Composable RowScope.() -> Unit = {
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
