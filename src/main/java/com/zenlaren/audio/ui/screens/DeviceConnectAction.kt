package com.zenlaren.audio.ui.screens

import com.zenlaren.audio.ble.BleDevice
import com.zenlaren.audio.ble.SpeakerBleManager

/**
 * The connect button of a nearby device: a GATT connect through the manager.
 */
class DeviceConnectAction(
    private val manager: SpeakerBleManager,
    private val device: BleDevice,
) : () -> Unit {
    override fun invoke() = manager.connect(device)
}
