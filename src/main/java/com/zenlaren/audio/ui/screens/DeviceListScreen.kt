/*
 * Shows the speakers listed by the manager's bondedFlips flow, with a button for adding a device
 * and a long-press dialog for removing one. On entry an effect checks permissions: it either
 * requests them, and runs a scan-and-restore sequence once all are granted, or it just calls
 * refreshBondedFlips. The collected list, minus addresses in the screen-local removedLocal list,
 * becomes one DeviceRow per device. Tapping a row passes its address to onOpenDevice. A long press
 * stores the device in pendingDelete, which opens the confirm dialog whose OK button hides the row
 * and calls the manager. DeviceRow tells taps from long presses with its own pointer loop.
 */
package com.zenlaren.audio.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ui.theme.PageBlack
import com.zenlaren.audio.ui.theme.PanelBg
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Line colour for the delete dialog's divider under the message and the separator between its two
 * buttons.
 */
val PanelBorder = Color(0xFF27323B)
val TextWeak = Color(0x59FFFFFF)

/**
 * Lint's missing-permission check is silenced for Bluetooth calls such as reading device.name; the
 * runtime request itself is made by the LaunchedEffect below.
 */
@SuppressLint("MissingPermission")
@Composable
fun DeviceListScreen(
    manager: SpeakerBleManager,
    onAddDevice: () -> Unit,
    onOpenDevice: (String) -> Unit,
    topBarActions: @Composable RowScope.() -> Unit = {}
) {
    // Both flows are collected as state, so any emission from the manager recomposes the list and
    // the rows' selected flags.
    val bonded by manager.bondedFlips.collectAsState()
    val audioOffDevices by manager.audioOffDevices.collectAsState()
    val scope = rememberCoroutineScope()
    // While this holds a device the delete dialog is composed. Long press sets it; cancel, dialog
    // dismiss and OK each reset it to null.
    val pendingDelete = remember { mutableStateOf<BluetoothDevice?>(null) }
    // Addresses hidden right away after a delete, before the bonded list catches up
    val removedLocal = remember { mutableStateListOf<String>() }
    // The follow-up sequence runs only when every entry in the result is true, so a single denial
    // does nothing and nothing asks again. An empty result map also passes, since all on an empty
    // collection is true.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) {
            // The five manager calls run in this order inside one coroutine in the screen's scope,
            // so they stop if the screen leaves composition.
            scope.launch {
                manager.cancelReconnectProbes()
                manager.clearBackgroundScanCache()
                manager.scanForFlips(5000L)
                manager.restoreBackgroundConnections()
                manager.refreshBondedFlips()
            }
        }
    }

    // Keyed on manager, so this runs when the screen enters composition and again only if a
    // different manager instance is passed in.
    LaunchedEffect(manager) {
        if (!manager.hasPermissions()) {
            // From Android 12 (API 31, S) Bluetooth scanning and connecting need their own runtime
            // permissions; older releases gate BLE scans behind fine location instead.
            val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            permLauncher.launch(perms)
        } else {
            // With permissions already held, only the bonded list is refreshed; the scan and
            // restore calls run only through the grant path above.
            manager.refreshBondedFlips()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = topBarActions,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PageBlack,
                    scrolledContainerColor = PageBlack
                )
            )
        },
        containerColor = PageBlack,
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                // fillMaxWidth(0.76f) makes the pill 76% of the bar's width, and the 999.dp radius
                // is clamped to half the height, so the ends are fully round. Clipping before
                // background and clickable keeps the ripple inside the pill. Padding after
                // clickable keeps the whole pill tappable.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.76f)
                        .clip(RoundedCornerShape(999.dp))
                        .background(PanelBg)
                        .clickable(onClick = onAddDevice)
                        .padding(vertical = 15.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.add_new_device),
                        color = TextPrimary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    ) { padding ->
        val localBonded = bonded.filterNot { it.address in removedLocal }
        // The empty state also appears when the last bonded device has just been hidden through
        // removedLocal, even before the flow drops it.
        if (localBonded.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(PageBlack)
                    .padding(padding)
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = stringResource(R.string.main_bluetooth_speaker),
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource(R.string.main_bluetooth_speaker_empty),
                    modifier = Modifier.padding(top = 12.dp),
                    color = TextSecondary,
                    fontSize = 14.sp
                )
                Text(
                    text = stringResource(R.string.tap_add_device_hint),
                    modifier = Modifier.padding(top = 8.dp),
                    color = TextSecondary,
                    fontSize = 13.sp
                )
            }
        } else {
            // Background is applied before the Scaffold padding, so the black fills the area
            // behind the bars as well as the content.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(PageBlack)
                    .padding(padding)
                    .padding(horizontal = 20.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Keys let rows keep their state when one is removed. LazyColumn throws on
                // duplicate keys, so each address must appear at most once in the list.
                items(localBonded, key = { it.address }) { device ->
                    DeviceRow(
                        device = device,
                        selected = device.address in audioOffDevices,
                        onClick = { onOpenDevice(device.address) },
                        onLongClick = { pendingDelete.value = device }
                    )
                }
            }
        }
    }

    // Outside clicks are ignored, so only back (onDismissRequest) or a button closes it. Turning
    // off the platform width lets the Box fill the window and draw its own 40% black scrim.
    pendingDelete.value?.let { device ->
        Dialog(
            onDismissRequest = { pendingDelete.value = null },
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.40f)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .width(280.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(PanelBg)
                ) {
                    Text(
                        text = stringResource(R.string.delete_device),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 22.dp),
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    // The confirm text gets the device name, or the address when the name is null.
                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                        text = stringResource(
                            R.string.delete_confirm,
                            device.name ?: device.address
                        ),
                        color = TextPrimary,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(PanelBorder)
                    )
                    // Two equal-weight buttons share the 50.dp row, split by a 1.dp divider.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable { pendingDelete.value = null },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(R.string.cancel),
                                color = TextPrimary,
                                fontSize = 15.sp
                            )
                        }
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(PanelBorder)
                        )
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable {
                                    // The address is hidden locally first, so the row is gone on
                                    // the next recomposition whatever the bonded flow does.
                                    // refreshBondedFlips is then called once directly and once
                                    // more from a coroutine that runs after this click handler
                                    // returns.
                                    removedLocal.add(device.address)
                                    manager.disconnectSpeaker(device)
                                    manager.refreshBondedFlips()
                                    // Clearing this closes the dialog; the lambda still holds
                                    // device through its capture.
                                    pendingDelete.value = null
                                    scope.launch {
                                        manager.refreshBondedFlips()
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(stringResource(R.string.ok), color = TextPrimary, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one bonded speaker as a rounded card with a model image, its name and its address. A
 * hand-written pointer loop turns each press into onClick or onLongClick.
 */
@Composable
fun DeviceRow(
    device: BluetoothDevice,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Padding comes after pointerInput, so touches anywhere on the rounded card reach the gesture
    // loop. The loop restarts only when device.address changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(PanelBg)
            .pointerInput(device.address) {
                // A press held long enough counts as a long click, otherwise as a click
                awaitEachGesture {
                    // requireUnconsumed = false lets a press begin even when another handler has
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    // The long-press choice is made on release, not while the finger is held, so
                    // nothing fires at the threshold itself.
                    val started = System.currentTimeMillis()
                    do {
                        val event = awaitPointerEvent()
                        // The press counts as released only when every pointer is up. With two
                        // fingers down, lifting one keeps the loop running.
                        val up = event.changes.all { !it.pressed }
                        if (up) {
                            // Held for 600 ms and released gives 600 >= 550, so onLongClick runs;
                            // released after 300 ms gives onClick.
                            if (System.currentTimeMillis() - started >= 550L) {
                                onLongClick()
                            } else {
                                onClick()
                            }
                            break
                        }
                        // A list scroll that takes the drag consumes it after this row has seen
                        // it; the Final pass shows that, and the press ends with no click.
                        if (awaitPointerEvent(PointerEventPass.Final).changes.any { it.isConsumed }) break
                    } while (event.changes.any { it.pressed })
                }
            }
            .padding(horizontal = 16.dp, vertical = 23.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Checks run in order and ignore case: "FLIP03 Mini" gets the flip03 image, a name
        // containing both markers also gets flip03, and a null or unmatched name falls back to
        // flip04.
        val imageRes = when {
            device.name?.contains("flip03", ignoreCase = true) == true -> R.drawable.speaker_flip03
            device.name?.contains("ultra02", ignoreCase = true) == true -> R.drawable.speaker_ultra02
            else -> R.drawable.speaker_flip04
        }
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier.size(width = 72.dp, height = 44.dp),
            contentScale = ContentScale.Fit
        )
        // Inside a Row only the square Spacer's width matters, giving a 14.dp gap between image
        // and text.
        Spacer(modifier = Modifier.size(14.dp))
        // weight(1f) lets the text column take the remaining width after the fixed 72.dp image and
        // the gap.
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back to the address when the name is null, so the address then
            // appears twice in the row.
            Text(
                text = device.name ?: device.address,
                color = TextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = device.address,
                color = TextSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
