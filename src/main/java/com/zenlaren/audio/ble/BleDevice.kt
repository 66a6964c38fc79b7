/*
 * Immutable scan result; data class equality compares all four fields.
 */
package com.zenlaren.audio.ble

data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val isLikelySpeaker: Boolean,
)
