/*
 * Sealed states let a when over them be exhaustive; Connected carries a nullable battery value.
 */
package com.zenlaren.audio.ble

sealed interface SpeakerState {
    data object Idle : SpeakerState
    data class Scanning(val devices: List<BleDevice>) : SpeakerState
    data object Connecting : SpeakerState
    data class Connected(val device: BleDevice, val battery: Int?) : SpeakerState
    data class Failed(val message: String) : SpeakerState
}
