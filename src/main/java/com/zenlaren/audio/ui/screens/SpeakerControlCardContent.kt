/*
 * Draws one bonded speaker's control card and keeps it in step with the BLE manager.
 * SpeakerControlCard owns all card state as remembered Compose state. It applies the manager's
 * event flow to that state, setting battery and speaker volume itself and handing every event to
 * SpeakerEventCollector. It then builds a SpeakerControlCardContent that reads and writes the same
 * state objects while drawing, so a value changed by an event or a tap recomposes the card. Taps
 * go to SpeakerBleManager as Tribit BLE commands when the card is active on the Tribit protocol,
 * or as media keys and generic setters otherwise. Other taps flip show-flags that open the light,
 * EQ, mic and settings pages.
 */
package com.zenlaren.audio.ui.screens

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.zenlaren.audio.ble.ProtocolMode
import com.zenlaren.audio.ble.TribitEvent
import com.zenlaren.audio.ble.TribitProtocol
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ui.icons.Flip03Icons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.PageBlack
import com.zenlaren.audio.ui.theme.PanelBg
import com.zenlaren.audio.ui.theme.TextSecondary

/**
 * Carries everything one card draws. The MutableState fields are created and owned by
 * SpeakerControlCard and shared with its SpeakerEventCollector, so writes made here and writes
 * made by events land in the same objects. The plain values (connected, isActive, cardTribit,
 * isGhost, bat) are snapshots taken when the caller builds this object, and a new instance is made
 * on each recomposition of the caller.
 */
private class SpeakerControlCardContent(
    private val device: BluetoothDevice, private val connected: Boolean,
    private val isActive: Boolean, private val cardScope: CoroutineScope, private val snackbar: SnackbarHostState,
    private val context: Context, private val manager: SpeakerBleManager,
    private val cardTribit: Boolean,
    private val isGhost: Boolean, private val onRebond: (Boolean) -> Unit,
    private val twsConnected: MutableState<Boolean>,
    private val bat: Int,
    private val sourceMode: MutableIntState,
    private val showLightPage: MutableState<Boolean>,
    private val showEqPage: MutableState<Boolean>, private val showMicSheet: MutableState<Boolean>,
    private val showSettingsSheet: MutableState<Boolean>,
    private val playing: MutableState<Boolean>, private val spkVolume: State<Int>,
    private val volume: State<Int>, private val twsWaiting: MutableState<Boolean>,
    private val customGains: SnapshotStateList<Int>, private val eqMode: MutableIntState,
    private val lightMode: MutableIntState, private val lightColorReply: MutableState<IntArray?>,
    private val lightBrightnessReply: MutableIntState, private val lightRhythmReply: MutableIntState,
    private val lightSelId: MutableState<String>,
    private val micLConnected: MutableState<Boolean?>, private val micRConnected: MutableState<Boolean?>
) {

    /**
     * Declared as a ColumnScope extension inside the class, so it needs both receivers: the caller
     * supplies them with with(content) inside a Column, which gives the class as dispatch receiver
     * and the Column's scope as extension receiver.
     */
    @Composable
    fun ColumnScope.invoke() {
        Column(Modifier.fillMaxWidth()) {
            // speakerImageRes may return null for a name it has no picture for; the branch below
            // then falls back to a Bluetooth icon.
            val res = speakerImageRes(device.name)
            Box(
                Modifier.fillMaxWidth().background(PageBlack).height(195.dp),
                contentAlignment = Alignment.Center
            ) {
                // A soft radial glow behind the speaker picture, fading from PanelBg to fully
                // transparent, drawn first so the image sits on top of it.
                Box(
                    Modifier
                        .align(Alignment.Center).fillMaxWidth().height(90.dp)
                        .background(Brush.radialGradient(listOf(PanelBg, PanelBg.copy(alpha = 0f))))
                )
                if (res != null) {
                    Image(
                        painterResource(res), device.name,
                        Modifier.fillMaxSize(), contentScale = ContentScale.Fit
                    )
                } else {
                    Icon(Icons.Filled.Bluetooth, null, Modifier.size(64.dp), tint = Accent)
                }
                Row(
                    Modifier
                        .align(Alignment.TopEnd).padding(10.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .border(1.dp, PanelBorder, RoundedCornerShape(50))
                        .padding(start = 9.dp, end = 5.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The power glyph's tint mirrors connected, so the header shows the audio
                    // state even when the rest of the card is hidden.
                    Icon(
                        Icons.Filled.PowerSettingsNew, stringResource(R.string.disconnect_bt),
                        Modifier.size(13.dp),
                        tint = if (connected) Accent else TextSecondary
                    )
                    Spacer(Modifier.width(6.dp))
                    // The toggle's action is built from isGhost and onRebond, so an unbonded card
                    // can hand the outcome back to the caller's rebond callback.
                    MiniToggle(connected, SpeakerControlCardToggleLambda(isGhost, this, onRebond, manager, device))
                }
                if (cardTribit) {
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        Icons.Filled.PowerSettingsNew, stringResource(R.string.power_off),
                        Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(50))
                            .clickable {
                                // The snackbar is shown in its own coroutine because showSnackbar
                                // suspends until it is dismissed; launching it first lets
                                // powerOffSpeaker be sent at once rather than after the message
                                // goes away.
                                cardScope.launch { snackbar.showSnackbar(context.getString(R.string.power_off)) }
                                manager.powerOffSpeaker()
                            }
                            .padding(4.dp),
                        tint = Accent
                    )
                }
            }
            // Ends the Column lambda early, so a card whose audio is off shows only the picture
            // header; names, controls and any open page or sheet below are not composed at all.
            if (!connected) return@Column

            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to the MAC address when the device reports no name.
                Text(
                    device.name ?: device.address,
                    color = Color.White, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Only cards that are not under control get this chip; tapping it asks the manager
                // to move control to this device, after which activeAddress changes and isActive
                // flips on the next recomposition.
                if (!isActive) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        stringResource(R.string.set_as_control),
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .border(1.dp, Accent, RoundedCornerShape(50))
                            .clickable { manager.switchControl(device) }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Accent, fontSize = 10.sp, fontWeight = FontWeight.Bold
                    )
                }
                // Badge appears only while a TWS link is reported as connected; the waiting state
                // is shown only in the TWS row further down.
                if (twsConnected.value) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "TWS",
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .border(1.dp, Accent, RoundedCornerShape(50))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Accent, fontSize = 9.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // bat starts at -1 and only becomes a percentage once a Battery event arrives for
                // the active device, so -1 prints "--%" while 0 prints "0%".
                BatteryGauge(bat)
                Spacer(Modifier.width(6.dp))
                Text(
                    if (bat >= 0) "$bat%" else "--%",
                    color = TextSecondary, style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(14.dp))
            // sourceMode starts at -1 and is passed by value for highlighting; the change callback
            // gets isActive and the mutable state, so it can write back the chosen index.
            ModeSwitcher(sourceMode.intValue, SpeakerControlCardIndexLambda(isActive, manager, cardScope, snackbar, context, sourceMode))
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each feature cell receives one show-flag together with isActive; the click
                // lambda decides whether to open the page or show the control tip. The settings
                // cell passes no icon.
                FeatureCell(
                    "\ud83d\udca1", stringResource(R.string.cell_light), Modifier.weight(1f),
                    false, false, Flip03Icons.LightSetting,
                    SpeakerControlCardClickLambda(isActive, showLightPage, cardScope, snackbar, context)
                )
                FeatureCell(
                    "\ud83c\udf9b\ufe0f", stringResource(R.string.cell_eq), Modifier.weight(1f),
                    false, false, Flip03Icons.EqSetting,
                    SpeakerControlCardClickLambda(isActive, showEqPage, cardScope, snackbar, context)
                )
                FeatureCell(
                    "\ud83c\udf9a\ufe0f", stringResource(R.string.reverb), Modifier.weight(1f),
                    false, false, Flip03Icons.ReverbSetting,
                    SpeakerControlCardClickLambda(isActive, showMicSheet, cardScope, snackbar, context)
                )
                FeatureCell(
                    "\u2699\ufe0f", stringResource(R.string.cell_settings), Modifier.weight(1f),
                    false, false, null,
                    SpeakerControlCardClickLambda(isActive, showSettingsSheet, cardScope, snackbar, context)
                )
            }
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier
                    .padding(horizontal = 0.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(PanelBg)
                    .border(2.dp, PanelBorder, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 16.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(34.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tribit speakers take play commands over BLE, others get Android media key codes.
                    FloatingPlayButton(56.dp, Icons.Filled.SkipPrevious, stringResource(R.string.prev_track)) {
                        // Previous and next send no local state change; only play/pause below also
                        // updates the playing flag.
                        if (cardTribit) manager.playControl(TribitProtocol.PLAY_PREVIOUS) else manager.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                    }
                    FloatingPlayButton(
                        70.dp,
                        if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        stringResource(if (playing.value) R.string.pause else R.string.play)
                    ) {
                        // The play/pause icon flips as soon as it is tapped, before any reply.
                        // SpeakerEventCollector is also handed playing, so a later event can
                        // overwrite this guess.
                        playing.value = !playing.value
                        if (cardTribit) manager.playControl(TribitProtocol.PLAY_PAUSE) else manager.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    }
                    FloatingPlayButton(56.dp, Icons.Filled.SkipNext, stringResource(R.string.next_track)) {
                        if (cardTribit) manager.playControl(TribitProtocol.PLAY_NEXT) else manager.sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The volume slider is shown only on the card under control; other cards show the
                // control hint in its place.
                if (isActive) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.VolumeUp, null, Modifier.size(22.dp), tint = Color.White)
                        // Speaker volume runs 0..32; the slider works in percent.
                        VolumeSlider(
                            if (cardTribit) spkVolume.value.coerceIn(0, 32) * 100f / 32f else volume.value.toFloat(),
                            { v ->
                                if (cardTribit) manager.setSpeakerVolume((v / 100f * 32f).roundToInt())
                                else manager.setVolume(v.toInt())
                            },
                            Modifier.weight(1f).padding(horizontal = 8.dp)
                        )
                    }
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        Text(
                            stringResource(R.string.control_hint),
                            color = TextSecondary, style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(PanelBg)
                    .border(2.dp, PanelBorder, RoundedCornerShape(12.dp))
            ) {
                // Status text and colour use the same priority: linked beats waiting beats
                // unlinked, so if both flags were true the row would read linked.
                ToggleRow(
                    stringResource(R.string.tws_link),
                    when {
                        twsConnected.value -> stringResource(R.string.tws_linked)
                        twsWaiting.value -> stringResource(R.string.tws_waiting)
                        else -> stringResource(R.string.tws_unlinked)
                    },
                    when {
                        twsConnected.value -> Accent
                        twsWaiting.value -> Color(0xFFE8A33C)
                        else -> TextWeak
                    },
                    twsConnected.value
                ) { _ ->
                    if (!isActive) {
                        tipControl(cardScope, snackbar, context)
                    } else if (twsConnected.value) {
                        // Clearing waiting before the disconnect stops the row from falling back
                        // to the waiting label once the link is reported as down.
                        twsWaiting.value = false
                        cardScope.launch {
                            manager.disconnectTws()
                            snackbar.showSnackbar(context.getString(R.string.tws_unlinked))
                        }
                    } else {
                        cardScope.launch {
                            // Waiting is set before connectTws runs, so the row shows the waiting
                            // label while the link is pending. It stays set until something else
                            // clears it, such as the event collector or a later unlink tap.
                            twsWaiting.value = true
                            manager.connectTws()
                            snackbar.showSnackbar(context.getString(R.string.tws_waiting))
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // usePlatformDefaultWidth = false lets the page take its own width instead of the
            // platform's default dialog width; dismissing just clears the flag, which removes the
            // dialog on the next recomposition.
            if (showEqPage.value) {
                Dialog(
                    onDismissRequest = { showEqPage.value = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false)
                ) {
                    EqPage(customGains, cardScope, snackbar, context, manager, eqMode, showEqPage)
                }
            }
            if (showLightPage.value) {
                // Keyed on the flag, which is true whenever this runs. The effect leaves
                // composition when the page closes, so each opening asks the speaker for its light
                // state again.
                LaunchedEffect(showLightPage.value) {
                    manager.requestLightState()
                }
                Dialog(
                    onDismissRequest = { showLightPage.value = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false)
                ) {
                    LightPage(
                        cardScope, snackbar, context, manager, lightMode, lightColorReply,
                        lightBrightnessReply, lightRhythmReply, lightSelId, showLightPage
                    )
                }
            }
            if (showMicSheet.value) {
                // Each callback sends one command and passes the manager call's return value to
                // tip together with the snackbar and context. The last callback only closes the
                // sheet.
                MicSheet(
                    micLConnected.value, micRConnected.value,
                    { mic, level -> tip(cardScope, snackbar, context, manager.setMicVolume(mic, level)) },
                    { band, gain -> tip(cardScope, snackbar, context, manager.setMicEq(band, gain)) },
                    { level -> tip(cardScope, snackbar, context, manager.setMicReverb(level)) },
                    { mute -> tip(cardScope, snackbar, context, manager.setMicMute(mute)) },
                    { showMicSheet.value = false }
                )
            }
            if (showSettingsSheet.value) {
                // Same pattern as the mic sheet. Factory reset and device deletion take no
                // argument and are sent the moment the sheet invokes them.
                SettingsSheet(
                    { minutes -> tip(cardScope, snackbar, context, manager.setSleepTime(minutes)) },
                    { on -> tip(cardScope, snackbar, context, manager.setAutoPowerOff(on)) },
                    { on -> tip(cardScope, snackbar, context, manager.setPromptTone(on)) },
                    { tip(cardScope, snackbar, context, manager.factoryReset()) },
                    { tip(cardScope, snackbar, context, manager.deleteDevices()) },
                    { showSettingsSheet.value = false }
                )
            }
        }
    }
}

/**
 * One bonded speaker's control card. It holds the card's state, applies the manager's events to
 * it (SpeakerEventCollector; battery and volume readings here), asks the speaker for its light
 * state once the card is connected, under control and its protocol is up, and draws SpeakerControlCardContent.
 */
@SuppressLint("MissingPermission")
@Composable
fun SpeakerControlCard(device: BluetoothDevice, manager: SpeakerBleManager, snackbar: SnackbarHostState) {
    val context = LocalContext.current
    val cardScope = rememberCoroutineScope()
    // Kept as a State rather than a delegated value because the collect loop below and the
    // collector must read the current active address at each event, not the value captured when
    // the effect started.
    val activeAddr = manager.activeAddress.collectAsState()
    val audioOff by manager.audioOffDevices.collectAsState()
    val protocol by manager.protocolMode.collectAsState()
    // Plain comparison of MAC strings; exactly one card can match activeAddress at a time.
    val isActive = activeAddr.value == device.address
    // The card counts as connected while its audio is on, so a powered-off speaker shows off.
    val connected = device.address !in audioOff

    // bat uses -1 as "no reading yet", which the battery text shows as "--%". spkVolume starts at
    // 16, the middle of the 0..32 range, and volume starts at 50.
    val bat = remember { mutableIntStateOf(-1) }
    val spkVolume = remember { mutableIntStateOf(16) }
    val volume = remember { mutableIntStateOf(50) }
    val sourceMode = remember { mutableIntStateOf(-1) }
    val twsConnected = remember { mutableStateOf(false) }
    val twsWaiting = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val showLightPage = remember { mutableStateOf(false) }
    val showEqPage = remember { mutableStateOf(false) }
    val showMicSheet = remember { mutableStateOf(false) }
    val showSettingsSheet = remember { mutableStateOf(false) }
    // Ten EQ gains start at zero and are shared with both the event collector and EqPage.
    val customGains = remember { mutableStateListOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0) }
    // These start at -1 and stay there until something writes to them.
    val eqMode = remember { mutableIntStateOf(-1) }
    val lightMode = remember { mutableIntStateOf(-1) }
    val lightColorReply = remember { mutableStateOf<IntArray?>(null) }
    val lightBrightnessReply = remember { mutableIntStateOf(-1) }
    val lightRhythmReply = remember { mutableIntStateOf(-1) }
    // Starts empty, meaning no light preset is selected yet.
    val lightSelId = remember { mutableStateOf("") }
    val micLConnected = remember { mutableStateOf<Boolean?>(null) }
    val micRConnected = remember { mutableStateOf<Boolean?>(null) }

    // Keyed on the address, so a card reused for another device cancels the old collection and
    // builds a fresh collector. The state above is not keyed and is carried over.
    LaunchedEffect(device.address) {
        val collector = SpeakerEventCollector(
            device, customGains, cardScope, manager, activeAddr, eqMode, sourceMode, twsConnected,
            twsWaiting, lightMode, playing, lightColorReply, lightBrightnessReply, lightRhythmReply,
            snackbar, context, micLConnected, micRConnected
        )
        // Battery and volume reports are applied only while this card is under control, since the
        // manager's event stream is not tagged per device here. Every event, applied or not, is
        // still passed to the collector.
        manager.events.collect { event ->
            if (activeAddr.value == device.address) when (event) {
                is TribitEvent.Battery -> bat.intValue = event.percent
                is TribitEvent.VolumeReport -> spkVolume.intValue = event.value
                else -> Unit
            }
            collector.emit(event)
        }
    }
    // Restarts whenever connection, control or protocol changes, and queries the lights only once
    // all three hold: audio on, card active and some protocol detected.
    LaunchedEffect(connected, isActive, protocol) {
        if (connected && isActive && protocol != null) queryLights(manager)
    }

    // cardTribit needs both control and the Tribit protocol, so an inactive card always uses the
    // media-key and generic paths. A device whose bond state is anything other than bonded is
    // marked as a ghost, and a successful rebond refreshes the bonded list in the card's scope.
    val content = SpeakerControlCardContent(
        device, connected, isActive, cardScope, snackbar, context, manager,
        isActive && protocol == ProtocolMode.TRIBIT,
        device.bondState != BluetoothDevice.BOND_BONDED,
        { ok -> if (ok) cardScope.launch { refreshBondedFlipsDelayed(manager) } },
        twsConnected, bat.intValue, sourceMode, showLightPage, showEqPage, showMicSheet, showSettingsSheet,
        playing, spkVolume, volume, twsWaiting, customGains, eqMode, lightMode, lightColorReply,
        lightBrightnessReply, lightRhythmReply, lightSelId, micLConnected, micRConnected
    )
    Column(Modifier.fillMaxWidth()) {
        // with(content) supplies the class as receiver so the ColumnScope extension can be called
        // inside this Column.
        with(content) { invoke() }
    }
}
