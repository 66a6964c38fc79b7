package com.zenlaren.audio.ui.screens

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenlaren.audio.ble.SpeakerBleManager
import kotlinx.coroutines.CoroutineScope

/**
 * The control card's own lambdas, written once: the SpeakerControlCard*Lambda classes forward here.
 */
internal object SpeakerControlCardCallbacks {

    /**
     * A feature cell: state is the page's show flag.
     */
    fun onClick(
        enabled: Boolean, state: MutableState<Boolean>, scope: CoroutineScope,
        snackbar: SnackbarHostState, context: Context,
    ) {
        // The feature pages open only on the card under control. Other cards get the
        // same hint as the mode switcher.
        if (enabled) state.value = true else tipControl(scope, snackbar, context)
    }

    /**
     * The source mode switcher: mode is the card's source mode.
     */
    fun onIndex(
        enabled: Boolean, manager: SpeakerBleManager, scope: CoroutineScope,
        snackbar: SnackbarHostState, context: Context, mode: MutableIntState, index: Int,
    ) {
        // Only the card under control may change source. Other cards leave the mode untouched
        // and show the control hint.
        if (!enabled) {
            tipControl(scope, snackbar, context)
        } else {
            // The selected mode is shown before the command result is known. The tip then
            // reports what setSourceMode returned, but a failure does not restore the
            // previous mode.
            mode.intValue = index
            tip(scope, snackbar, context, manager.setSourceMode(index))
        }
    }

    /**
     * The audio toggle: enabled is true for a ghost card, onResult gets the rebond result.
     */
    @SuppressLint("MissingPermission")
    @Suppress("UNUSED_PARAMETER")
    fun onToggle(
        enabled: Boolean, scope: RowScope, onResult: (Boolean) -> Unit,
        manager: SpeakerBleManager, device: BluetoothDevice, on: Boolean,
    ) {
        if (enabled) {
            // For a ghost card, the toggle asks for a new bond whatever state it
            // was switched to. An exception from createBond is reported to
            // onResult as false, the same as a refused request.
            val ok = runCatching {
                device.createBond()
            }.getOrDefault(false)
            onResult(ok)
        } else manager.setAudioEnabled(device, on)
    }
}
