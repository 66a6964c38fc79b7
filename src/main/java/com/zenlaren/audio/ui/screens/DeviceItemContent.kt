/*
 * Renders one list row per index: the item is cast to a BluetoothDevice and shown selected unless
 * its address is in the audioOff set. A click opens the device by its address, and a long click
 * stores it in deleteTarget.
 */
package com.zenlaren.audio.ui.screens

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * itemContent для LazyColumn устройств.
 */
class DeviceItemContent(
    private val items: List<Any>,
    private val onOpenDevice: (String) -> Unit,
    private val audioOff: State<Set<String>>,
    private val deleteTarget: MutableState<BluetoothDevice?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // Every item must be a BluetoothDevice, or this cast throws ClassCastException.
        val device = items[i] as BluetoothDevice
        // Устройство включено, если его адреса нет среди отключённых
        val isOn = !audioOff.value.contains(device.address)
        val onOpen = remember(onOpenDevice, device) { { onOpenDevice(device.address) } }
        val onDelete = remember(device) { { deleteTarget.value = device } }
        DeviceRow(device = device, selected = isOn, onClick = onOpen, onLongClick = onDelete)
    }
}
