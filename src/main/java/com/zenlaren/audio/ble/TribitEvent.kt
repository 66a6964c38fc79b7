/*
 * Defines the closed set of typed events for the device's reports. Because the interface is
 * sealed, a `when` over TribitEvent can cover every case without an else branch.
 */
package com.zenlaren.audio.ble

/**
 * Typed events emitted by the device.
 */
sealed interface TribitEvent {
    data class Battery(val percent: Int) : TribitEvent
    data class Firmware(val rawHex: String) : TribitEvent
    data class ChargeStatus(val status: Int) : TribitEvent
    data class ModeReport(val mode: Int) : TribitEvent
    data class VolumeReport(val value: Int) : TribitEvent
    data class SleepAutoOff(val minutes: Int, val autoOff: Boolean) : TribitEvent
    data class EqReport(val mode: Int, val gains: List<Int>) : TribitEvent
    data class PlayState(val playing: Boolean) : TribitEvent
    data class TwsReport(val connected: Boolean) : TribitEvent
    /**
     * r, g, b and brightness default to -1, so a LightState built with only a mode carries -1 in
     * each of those fields.
     */
    data class LightState(
        val mode: Int,
        val r: Int = -1, val g: Int = -1, val b: Int = -1,
        val brightness: Int = -1
    ) : TribitEvent
    data class LightColorBrightness(val mode: Int, val r: Int, val g: Int, val b: Int, val brightness: Int) : TribitEvent
    data class LightRhythm(val mode: Int, val freq: Int) : TribitEvent
    data class PowerOff(val success: Boolean) : TribitEvent
    data class MicLink(val micId: Int, val connected: Boolean) : TribitEvent
    /**
     * Keeps the payload as an unparsed ByteArray next to its command id and success flag.
     */
    data class Generic(val cmdId: Int, val success: Boolean, val data: ByteArray) : TribitEvent
}
