/*
 * Orders bonded devices by name, with a null name treated as "" so those devices sort first.
 */
package com.zenlaren.audio.ble

import android.bluetooth.BluetoothDevice
import kotlin.comparisons.compareValues

class BondedDeviceNameComparator : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int =
        compareValues(a.name ?: "", b.name ?: "")
}
