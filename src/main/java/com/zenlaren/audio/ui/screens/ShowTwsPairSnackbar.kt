/*
 * Works like the disconnect helper, since both pick a message from setTwsPair's Boolean. Only this
 * one also writes state owned by the caller.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerBleManager

/**
 * 发送 TWS 配对指令；发送成功时进入等待状态，并用 Snackbar 提示结果。
 */
internal suspend fun showTwsPairSnackbar(
    manager: SpeakerBleManager,
    snackbar: SnackbarHostState,
    context: Context,
    twsWaitingState: MutableState<Boolean>
) {
    if (!manager.setTwsPair(true)) {
        snackbar.showSnackbar(context.getString(R.string.speaker_cmd_no_protocol))
    } else {
        // The flag is set before showSnackbar suspends, so the UI sees it at once. If the send
        // fails, the flag is left as it was, not cleared.
        twsWaitingState.value = true
        snackbar.showSnackbar(context.getString(R.string.tws_pair_sent))
    }
}
