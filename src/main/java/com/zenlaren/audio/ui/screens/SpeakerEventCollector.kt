/*
 * Turns each inbound TribitEvent into writes on the Compose state holders passed in, so the card
 * redraws from what the speaker reports. The collector keeps no state of its own; every value
 * lives in the shared holders, which the card also reads. Power-off is the only event that acts
 * beyond state writes: it launches a snackbar on the card's scope and disables audio for the
 * device through the manager.
 */
package com.zenlaren.audio.ui.screens

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ble.TribitEvent
import com.zenlaren.audio.ble.TribitProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Applies inbound speaker events to the Compose state hoisted by
 * [com.zenlaren.audio.ui.screens.SpeakerControlCard]. Events for a device
 * other than the active one are ignored.
 */
internal class SpeakerEventCollector(
    private val d: BluetoothDevice,
    private val customGains: SnapshotStateList<Int>,
    private val cardScope: CoroutineScope,
    private val manager: SpeakerBleManager,
    private val activeAddr: State<String>,
    private val eqMode: MutableIntState,
    private val sourceMode: MutableIntState,
    private val twsConnected: MutableState<Boolean>,
    private val twsWaiting: MutableState<Boolean>,
    private val lightMode: MutableIntState,
    private val playing: MutableState<Boolean>,
    private val lightColorReply: MutableState<IntArray?>,
    private val lightBrightnessReply: MutableIntState,
    private val lightRhythmReply: MutableIntState,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val micLConnected: MutableState<Boolean?>,
    private val micRConnected: MutableState<Boolean?>,
) : FlowCollector<TribitEvent> {

    override suspend fun emit(event: TribitEvent) {
        // activeAddr is read fresh on every event, so switching the active device mid-collection
        // drops all later events from this device.
        if (activeAddr.value != d.address) return
        when (event) {
            is TribitEvent.EqReport -> {
                // The mode is stored even when the gains are missing or malformed, so the previous
                // custom gains stay in place.
                eqMode.intValue = event.mode
                // Custom EQ mode carries all ten band gains.
                if (event.mode == TribitProtocol.EQ_CUSTOM && event.gains.size == 10) {
                    // customGains must already hold at least ten entries, because an indexed set
                    // on a shorter SnapshotStateList throws.
                    for (i in 0 until 10) customGains[i] = event.gains[i]
                }
            }
            is TribitEvent.ModeReport -> {
                // The mode is stored as received, with no range check.
                sourceMode.intValue = event.mode
            }
            is TribitEvent.TwsReport -> {
                twsConnected.value = event.connected
                // A disconnect report leaves twsWaiting unchanged; only a connected report clears
                // it.
                if (event.connected) twsWaiting.value = false
            }
            is TribitEvent.LightState ->
                lightMode.intValue = event.mode
            is TribitEvent.PlayState ->
                playing.value = event.playing
            is TribitEvent.LightColorBrightness -> {
                // If any channel falls outside 0..255, for example r = 300, the previous color
                // reply is kept.
                if (event.r in 0..255 && event.g in 0..255 && event.b in 0..255) {
                    lightColorReply.value = intArrayOf(event.r, event.g, event.b)
                }
                // Brightness is written whether or not the color passed the check, and its range
                // is not checked.
                lightBrightnessReply.intValue = event.brightness
            }
            is TribitEvent.LightRhythm ->
                lightRhythmReply.intValue = event.freq
            is TribitEvent.SleepAutoOff -> {
                // Nothing to update.
            }
            is TribitEvent.PowerOff -> {
                // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                // coroutine and emit continues straight away.
                cardScope.launch { sendPowerOffSnackbar(snackbar, context) }
                // Audio is disabled right after the snackbar is queued, not after it is dismissed.
                manager.setAudioEnabled(d, false)
            }
            is TribitEvent.MicLink ->
                when (event.micId) {
                    // Other mic ids are ignored, and each state stays null until its first report.
                    TribitProtocol.MIC_LEFT -> micLConnected.value = event.connected
                    TribitProtocol.MIC_RIGHT -> micRConnected.value = event.connected
                    else -> Unit
                }
            else -> Unit
        }
    }

}
