/*
 * Sorts strongest signal first, for example -40 before -70.
 */
package com.zenlaren.audio.ble

import kotlin.comparisons.compareValues

class RssiDescendingComparator : Comparator<BleDevice> {
    override fun compare(a: BleDevice, b: BleDevice): Int =
        compareValues(b.rssi, a.rssi)
}
