/*
 * Building blocks for the speaker control card: mapping a device name or source mode to a picture
 * or label, snackbar tips for command results, and drawn widgets such as the toggle, battery
 * gauge, mode tabs, feature tiles and volume track. Every composable here is stateless except
 * VolumeSlider. VolumeSlider keeps the measured track width and a locally shown value, so the
 * thumb follows the finger before the caller's value catches up. tip and tipControl launch in the
 * caller's scope and dismiss the current snackbar first, while selectEqMode suspends its caller
 * until its own snackbar ends. Callbacks typed to return Any? have their results ignored.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.PageBlack
import com.zenlaren.audio.ui.theme.PanelBg
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The speaker picture for a device name, or null when none matches.
 */
fun speakerImageRes(name: String?): Int? = when {
    // The checks run in this order and the first substring found wins. A null name fails all three
    // and gives null.
    name?.contains("flip03", ignoreCase = true) == true -> R.drawable.speaker_flip03
    name?.contains("flip04", ignoreCase = true) == true -> R.drawable.speaker_flip04
    name?.contains("ultra02", ignoreCase = true) == true -> R.drawable.speaker_ultra02
    else -> null
}

/**
 * Source modes 0..3 are Bluetooth, AUX, USB and TF card; any other value is unknown.
 */
fun modeLabel(mode: Int, context: Context): String = context.getString(
    when (mode) {
        // For example, mode 2 gives the USB string. A negative mode or one above 3 falls to the
        // unknown string.
        0 -> R.string.source_bluetooth
        1 -> R.string.source_aux
        2 -> R.string.source_usb
        3 -> R.string.source_tf
        else -> R.string.source_unknown
    }
)

/**
 * Shows whether a command went out. The snackbar on screen is dismissed first, so the newest tip
 * shows at once instead of queueing.
 */
fun tip(scope: CoroutineScope, snackbar: SnackbarHostState, context: Context, sent: Boolean) {
    val msg = context.getString(if (sent) R.string.speaker_cmd_sent else R.string.speaker_cmd_no_protocol)
    // showSnackbar suspends until the snackbar goes away, so it runs in a launched coroutine and
    // tip itself returns at once.
    scope.launch {
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar(msg)
    }
}

/**
 * Tells the user to make this speaker the control device first.
 */
fun tipControl(scope: CoroutineScope, snackbar: SnackbarHostState, context: Context) {
    scope.launch {
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar(context.getString(R.string.set_control_first))
    }
}

/**
 * Sends the legacy EQ mode and suspends while its tip shows.
 */
suspend fun selectEqMode(manager: SpeakerBleManager, index: Int, snackbar: SnackbarHostState, context: Context) {
    // Unlike tip, this does not dismiss the current snackbar. The new tip waits behind any
    // snackbar already shown, and the caller stays suspended until the new one closes.
    val sent = manager.setTribitEq(index)
    snackbar.showSnackbar(context.getString(if (sent) R.string.speaker_cmd_sent else R.string.speaker_cmd_no_protocol))
}

/**
 * Sets the volume from the pointer's x over the track's width, as a 0-100 percent.
 */
fun applyVolumeSlider(onVolumeChange: (Float) -> Unit, trackW: MutableState<Float>, x: Float) {
    // Worked example: a 400 px track and x of 100 give 0.25, so the volume is 25. A pointer past
    // either end is clamped to 0 or 100.
    onVolumeChange((x / trackW.value).coerceIn(0f, 1f) * 100f)
}

@Composable
fun MiniToggle(checked: Boolean, onChange: (Boolean) -> Any?) {
    // The 20 dp track minus 3 dp of padding on each side leaves exactly 14 dp for the thumb, and
    // the content alignment moves the thumb to the end when checked. toggleable hands onChange the
    // flipped value, and whatever onChange returns is dropped.
    Box(
        Modifier
            .size(34.dp, 20.dp)
            .clip(RoundedCornerShape(50))
            .background(if (checked) Accent else TrackGray)
            .toggleable(checked, role = Role.Switch) { onChange(it) }
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(if (checked) PageBlack else Color.White))
    }
}

/**
 * A battery outline filled to the level; a negative (unknown) level leaves it empty.
 */
@Composable
fun BatteryGauge(percent: Int) {
    // The canvas is 26 by 13 dp. Its right 3 dp hold the terminal nub, and the rest is the
    // outlined body.
    Canvas(Modifier.size(26.dp, 13.dp)) {
        val tipW = 3.dp.toPx()
        val body = Size(size.width - tipW, size.height)
        val inset = 2.dp.toPx()
        drawRoundRect(TextSecondary, size = body, cornerRadius = CornerRadius(inset), style = Stroke(1.dp.toPx()))
        // The nub starts where the body ends and spans 30% to 70% of the height, so it stays
        // vertically centred.
        drawRect(TextSecondary, Offset(body.width, size.height * 0.3f), Size(tipW, size.height * 0.4f))
        // The fill scales the inner body, which is the body minus a 2 dp inset on each side, by
        // the clamped percent. Here the inner width is 19 dp, so 50 draws 9.5 dp. Above 100 fills
        // it, below 0 draws nothing, and 0..20 uses a colour other than Accent.
        drawRect(
            if (percent in 0..20) Color(0xFFE5533D) else Accent, Offset(inset, inset),
            Size((body.width - 2 * inset) * percent.coerceIn(0, 100) / 100f, body.height - 2 * inset)
        )
    }
}

/**
 * The four source modes as tabs, the reported one selected.
 */
@Composable
fun ModeSwitcher(mode: Int, onSelect: (Int) -> Any?) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(PanelBg).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tabs are fixed at modes 0..3, so a reported mode outside that range leaves every tab
        // unselected. A tap only reports m to onSelect, and which tab shows as selected follows
        // the mode the caller passes back.
        for (m in 0..3) {
            val selected = mode == m
            Box(
                Modifier
                    .weight(1f).height(34.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) SelBg else Color.Transparent)
                    .selectable(selected, role = Role.Tab) { onSelect(m) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    modeLabel(m, context), color = if (selected) SelText else TextSecondary, fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * A feature tile: the icon, or the emoji when there is none, above the label.
 */
@Composable
fun FeatureCell(
    emoji: String, label: String, modifier: Modifier, selected: Boolean, disabled: Boolean,
    icon: ImageVector?, onClick: () -> Any?
) {
    // disabled removes the click handler and also dims the icon and label. selected changes both
    // the background and the border colour.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) SelBg else PanelBg)
            .border(1.dp, if (selected) Accent else PanelBorder, RoundedCornerShape(12.dp))
            .clickable(enabled = !disabled) { onClick() }
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When an icon is given, the emoji is not drawn at all.
        if (icon != null) {
            Icon(icon, null, Modifier.size(26.dp), tint = if (disabled) TextWeak else Accent)
        } else {
            Text(emoji, fontSize = 21.sp)
        }
        Spacer(Modifier.height(6.dp))
        // The label is cut to one line, so long labels do not change the tile height.
        Text(label, color = if (disabled) TextWeak else TextPrimary, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
fun FloatingPlayButton(size: Dp, icon: ImageVector, description: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(TrackGray)
            .border(1.dp, PanelBorder, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is 45% of the button size; for example, a 40 dp button gets an 18 dp icon.
        Icon(icon, description, Modifier.size(size * 0.45f), tint = Color.White)
    }
}

/**
 * A 0-100 volume track. A touch sets the volume where it lands and dragging follows the finger;
 * the thumb moves at once and a new value from the caller (a speaker report) moves it again.
 */
@Composable
fun VolumeSlider(value: Float, onVolumeChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Measured track width in pixels, written by onSizeChanged. It stays 0 until the first layout.
    val trackW = remember { mutableStateOf(0f) }
    // The value that is drawn and reported to accessibility. The gesture writes it directly, so
    // the thumb moves before the caller's value changes.
    val shown = remember { mutableFloatStateOf(value) }
    // Keyed on value, so only a changed caller value overwrites shown. If the caller passes the
    // same value again after a drag, the thumb stays where it was dragged.
    LaunchedEffect(value) { shown.floatValue = value }
    // pointerInput(Unit) never restarts its block, so the gesture reads the callback through this
    // updated state to reach the latest onVolumeChange.
    val onChange by rememberUpdatedState(onVolumeChange)
    val desc = stringResource(R.string.speaker_volume)
    Box(
        modifier
            .height(28.dp)
            .onSizeChanged { trackW.value = it.width.toFloat() }
            .semantics {
                contentDescription = desc
                // Accessibility gets the currently drawn value within the same 0-100 range the
                // track uses.
                progressBarRangeInfo = ProgressBarRangeInfo(shown.floatValue, 0f..100f)
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Each gesture is handed to awaitVolumeDrag with the measured width and a
                    // callback that updates shown and then calls onChange.
                    awaitVolumeDrag(null, { v -> shown.floatValue = v; onChange(v) }, trackW)
                }
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(TrackGray))
        // The fill fraction is shown over 100, so a volume of 40 fills 40% of the track width.
        Box(
            Modifier.fillMaxWidth(shown.floatValue / 100f).height(4.dp)
                .clip(RoundedCornerShape(2.dp)).background(Accent)
        )
        // Subtracting 8 dp, half the thumb's width, centres the 16 dp thumb on the end of the
        // fill. On a 300 px track at 50, its centre sits at 150 px; at 0, half the thumb hangs
        // left of the track.
        Box(
            Modifier
                .offset { IntOffset((trackW.value * shown.floatValue / 100f - 8.dp.toPx()).roundToInt(), 0) }
                .size(16.dp).clip(CircleShape).background(Color.White)
        )
    }
}

/**
 * A row with a title, an optional coloured status line and a MiniToggle; the whole row toggles.
 */
@Composable
fun ToggleRow(title: String, status: String, statusColor: Color, checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The row and its MiniToggle are each toggleable with the same onToggle, so a tap on either
    // flips the value once.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, role = Role.Switch, onValueChange = onToggle)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontSize = 15.sp)
            // An empty status drops the second line entirely, whatever statusColor is passed.
            if (status.isNotEmpty()) Text(status, color = statusColor, fontSize = 12.sp)
        }
        MiniToggle(checked, onToggle)
    }
}

/**
 * The title bar of the full-screen EQ and light pages.
 */
@Composable
internal fun PageHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 40 dp clickable circle with 8 dp padding leaves a 24 dp icon inside a larger touch
        // target.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back),
            Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onBack).padding(8.dp),
            tint = TextPrimary
        )
        Text(title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
