/*
 * Builds the speaker page from SpeakerBleManager's flows: connection state, scan flag, bonded
 * list, protocol mode and active address are collected as Compose state. The event flow feeds
 * sourceMode and twsConnected through SpeakerReportCollector, and the connected card reads those
 * two. A LazyColumn shows, in order, the scan button row, the connection line or connected card,
 * the cards of my devices and the nearby scan results. Cards come from the focused address, the
 * bonded speakers and the speaker under control, each address only once. Scans run in the screen's
 * coroutine scope, and a DisposableEffect stops them when the page goes away.
 */
package com.zenlaren.audio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.ProtocolMode
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ble.SpeakerState
import com.zenlaren.audio.ui.screens.DeviceItem
import com.zenlaren.audio.ui.screens.ItemContentType
import com.zenlaren.audio.ui.screens.ItemKey
import com.zenlaren.audio.ui.screens.NavData
import com.zenlaren.audio.ui.screens.NullContentType
import com.zenlaren.audio.ui.screens.SpeakerConnectedCardContent
import com.zenlaren.audio.ui.screens.SpeakerControlCard
import com.zenlaren.audio.ui.screens.SpeakerReportCollector
import com.zenlaren.audio.ui.screens.StopScanOnDispose
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.PageBlack
import com.zenlaren.audio.ui.theme.PanelBg
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * The speaker page: scan and connect nearby devices, the connection state, and the control card
 * of each paired speaker (the one opened from the devices tab first) and of the one under control.
 */
@Composable
fun ScanScreen(
    ble: SpeakerBleManager,
    tabs: NavHostController,
    supplyTopBar: @Composable RowScope.() -> Unit,
) {
    val state by ble.state.collectAsState()
    val scanning by ble.scanning.collectAsState()
    val bonded by ble.bondedFlips.collectAsState()
    val protocol by ble.protocolMode.collectAsState()
    val active by ble.activeAddress.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // -1 until a report sets it; shared with the connected card, as twsConnected is.
    val sourceMode = remember { mutableIntStateOf(-1) }
    val twsConnected = remember { mutableStateOf(false) }
    // Resolved during composition, because the snackbar is shown from a coroutine where
    // stringResource cannot be called.
    val needPermission = stringResource(R.string.speaker_need_permission)

    // Leaving the page stops a running scan.
    DisposableEffect(ble) { StopScanOnDispose(ble) }
    // Keyed on ble, so it runs once per manager; collect does not return, so the bonded refresh
    // has to come first. Without permission the bonded list stays as it was.
    LaunchedEffect(ble) {
        if (ble.hasPermissions()) ble.refreshBondedFlips()
        ble.events.collect(SpeakerReportCollector(sourceMode, twsConnected))
    }

    // The speaker opened from the devices tab comes first; it gets a card even when not bonded.
    val focus = NavData.focusAddress
    // Recomputed when focus or bonded changes; a focus that is not bonded falls back to
    // remoteDevice, which gives null for an invalid address.
    val focusDevice = remember(focus, bonded) {
        focus?.let { a -> bonded.firstOrNull { it.address == a } ?: ble.remoteDevice(a) }
    }
    // Example: focus B with bonded [A, B, C] gives [B, A, C]; an unbonded but valid focus X gives
    // [X, A, B, C].
    val listed = listOfNotNull(focusDevice) + bonded.filter { it.address != focus }
    // The speaker under control gets a card too, though it was connected from the nearby list unpaired.
    val cards = listed + listOfNotNull(ble.remoteDevice(active)?.takeIf { listed.none { it.address == active } })

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.speaker_title), color = TextPrimary) },
                navigationIcon = {
                    IconButton(onClick = { tabs.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = TextPrimary)
                    }
                },
                actions = supplyTopBar,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PageBlack,
                    scrolledContainerColor = PageBlack
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = PageBlack
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(PageBlack)
                .padding(padding)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (scanning) {
                        Text(
                            stringResource(R.string.speaker_scanning),
                            Modifier.weight(1f), color = TextSecondary, fontSize = 14.sp
                        )
                        OutlinedButton(onClick = { ble.stopScan() }) {
                            Text(stringResource(R.string.speaker_stop_scan), color = Accent)
                        }
                    } else {
                        Button(
                            onClick = {
                                if (ble.hasPermissions()) scope.launch { ble.scanForFlips(5000L) }
                                else scope.launch { snackbar.showSnackbar(needPermission) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = PageBlack)
                        ) {
                            Text(stringResource(R.string.speaker_scan), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            item {
                // Idle and Scanning show nothing in this slot; the scan results come further down.
                when (val s = state) {
                    is SpeakerState.Connecting -> StateLine(stringResource(R.string.speaker_connecting))
                    is SpeakerState.Connected -> Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(PanelBg)
                    ) {
                        // The flag is true only for Tribit; a legacy link, or one without a
                        // protocol, gets false.
                        SpeakerConnectedCardContent(s, protocol == ProtocolMode.TRIBIT, sourceMode, twsConnected)
                    }
                    is SpeakerState.Failed -> StateLine(s.message)
                    else -> Unit
                }
            }
            item { SectionTitle(stringResource(R.string.my_devices)) }
            // A focus that resolves to no device takes precedence over the empty hint, so the two
            // lines never show together.
            if (focus != null && focusDevice == null) {
                item { StateLine(stringResource(R.string.device_not_found)) }
            } else if (cards.isEmpty()) {
                item { StateLine(stringResource(R.string.empty_paired_hint)) }
            }
            // Card keys differ from the nearby list's address keys: a speaker can be in both.
            items(cards, key = { "card:" + it.address }) { device ->
                SpeakerControlCard(device, ble, snackbar)
            }
            // Scan results stay listed after the scan, until a connect replaces them.
            val devices = (state as? SpeakerState.Scanning)?.devices.orEmpty()
            // The section exists only in the Scanning state; Connecting, Connected or Failed
            // remove the nearby list.
            if (state is SpeakerState.Scanning) item { SectionTitle(stringResource(R.string.nearby_devices)) }
            // Shown only once the scan has ended with nothing found; while it runs, an empty list
            // shows without this line.
            if (devices.isEmpty() && state is SpeakerState.Scanning && !scanning) {
                item { StateLine(stringResource(R.string.speaker_no_device)) }
            }
            // Items are indices into devices, and ItemKey and ItemContentType are built from the
            // same list, so each key follows its entry.
            items(
                devices.size,
                key = ItemKey({ it.address }, devices),
                contentType = ItemContentType(NullContentType, devices)
            ) {
                // DeviceItem gets the whole list together with the item's index.
                DeviceItem(devices, ble, it)
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun StateLine(text: String) {
    Text(text, color = TextSecondary, fontSize = 14.sp, modifier = Modifier.fillMaxWidth())
}
