package com.zenlaren.audio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenlaren.audio.ble.BleDevice
import com.zenlaren.audio.ble.SpeakerBleManager

@Composable
fun LazyItemScope.DeviceItem(
    items: List<BleDevice>,
    manager: SpeakerBleManager,
    index: Int,
) {
    // An index outside items throws IndexOutOfBoundsException.
    val d = items[index]
    // The connect action is kept across recompositions while manager and device stay the same
    val onConnect = remember(manager, d) { DeviceConnectAction(manager, d) }
    DeviceCard(device = d, onConnect = onConnect)
}
