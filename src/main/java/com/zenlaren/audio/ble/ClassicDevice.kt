/*
 * Value record with a nullable name; equality compares all three fields.
 */
package com.zenlaren.audio.ble

data class ClassicDevice(
    val name: String?,
    val address: String,
    val isSpeaker: Boolean,
)
