/*
 * Sends a TWS unpair request and shows one of two snackbar messages, chosen by whether
 * setTwsPair(false) returned true.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerBleManager

internal suspend fun showTwsDisconnectSnackbar(
    snackbar: SnackbarHostState,
    manager: SpeakerBleManager,
    context: Context
) {
    val msg = when {
        // The command is sent while the message is being chosen, before the snackbar suspends.
        manager.setTwsPair(false) -> context.getString(R.string.tws_disconnect_sent)
        else -> context.getString(R.string.speaker_cmd_no_protocol)
    }
    snackbar.showSnackbar(msg)
}
