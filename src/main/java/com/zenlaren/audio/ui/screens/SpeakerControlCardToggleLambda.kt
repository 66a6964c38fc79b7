package com.zenlaren.audio.ui.screens

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.RowScope
import com.zenlaren.audio.ble.SpeakerBleManager

/**
 * Boolean callback that forwards its captured values to [SpeakerControlCardCallbacks.onToggle].
 */
internal class SpeakerControlCardToggleLambda(
    private val enabled: Boolean,
    private val scope: RowScope,
    private val onResult: (Boolean) -> Unit,
    private val manager: SpeakerBleManager,
    private val device: BluetoothDevice,
) : (Boolean) -> Any? {
    /**
     * Passes the captured values in constructor order, then the toggled value last. Reordering
     * the constructor means reordering this call.
     */
    override fun invoke(on: Boolean) = SpeakerControlCardCallbacks.onToggle(
        enabled, scope, onResult, manager, device, on,
    )
}
