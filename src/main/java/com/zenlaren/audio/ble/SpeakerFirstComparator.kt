/*
 * Because false < true, swapping the arguments puts likely speakers first.
 */
package com.zenlaren.audio.ble

import kotlin.comparisons.compareValues

class SpeakerFirstComparator : Comparator<BleDevice> {
    override fun compare(a: BleDevice, b: BleDevice): Int =
        compareValues(b.isLikelySpeaker, a.isLikelySpeaker)
}
