/*
 * Wraps any comparator and breaks its ties by stronger RSSI, so equal speaker flags then order -40
 * before -70.
 */
package com.zenlaren.audio.ble

import kotlin.comparisons.compareValues

class ThenRssiDescendingComparator(private val base: Comparator<BleDevice>) : Comparator<BleDevice> {
    override fun compare(a: BleDevice, b: BleDevice): Int {
        val primary = base.compare(a, b)
        return if (primary != 0) primary else compareValues(b.rssi, a.rssi)
    }
}
