package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import com.zenlaren.audio.ble.SpeakerBleManager
import kotlinx.coroutines.CoroutineScope

/**
 * Int callback that forwards its captured values to [SpeakerControlCardCallbacks.onIndex].
 */
internal class SpeakerControlCardIndexLambda(
    private val enabled: Boolean,
    private val manager: SpeakerBleManager,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val mode: MutableIntState,
) : (Int) -> Any? {
    /**
     * Passes the captured values in constructor order, then the selected index last. Reordering
     * the constructor requires reordering this call to match.
     */
    override fun invoke(index: Int) = SpeakerControlCardCallbacks.onIndex(
        enabled, manager, scope, snackbar, context, mode, index,
    )
}
