package com.zenlaren.audio.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ble.TribitProtocol
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.PageBlack
import com.zenlaren.audio.ui.theme.PanelBg
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/** Custom band gains run from -EQ_MAX to +EQ_MAX dB, the range setCustomEq is given. */
internal const val EQ_MAX = 9
private val EQ_FREQS = listOf("31", "62", "125", "250", "500", "1k", "2k", "4k", "8k", "16k")

/**
 * The card's EQ page, wired to the manager by SpeakerEqPageContent.
 */
@Composable
fun EqPage(
    customGains: SnapshotStateList<Int>, cardScope: CoroutineScope, snackbar: SnackbarHostState,
    context: Context, manager: SpeakerBleManager, eqMode: MutableIntState, showEqPage: MutableState<Boolean>
) {
    SpeakerEqPageContent(cardScope, snackbar, context, manager, customGains, eqMode, showEqPage).Content()
}

/**
 * The EQ page: six presets, the ten-band custom curve and custom slots 1 and 2, which are kept
 * in SharedPreferences.
 */
@Composable
fun EqPage(
    eqMode: Int,
    customGains: List<Int>,
    onEqMode: (Int) -> Unit,
    onCustomGain: (Int, Int) -> Unit,
    onApplyCustom: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("speaker_eq", Context.MODE_PRIVATE) }
    val presets = listOf(
        EqPreset("pop", stringResource(R.string.eq_pop), TribitProtocol.EQ_POP),
        EqPreset("xbass", stringResource(R.string.eq_xbass), TribitProtocol.EQ_XBASS),
        EqPreset("outdoor", stringResource(R.string.eq_outdoor), TribitProtocol.EQ_OUTDOOR),
        EqPreset("fullband", stringResource(R.string.eq_fullband), TribitProtocol.EQ_FULLBAND),
        EqPreset("jazz", stringResource(R.string.eq_jazz), TribitProtocol.EQ_JAZZ),
        EqPreset("slow", stringResource(R.string.eq_slow), TribitProtocol.EQ_SLOW),
    )
    // The page opens on the custom tab when the speaker reports custom EQ, and the selected preset
    // follows each reported mode.
    val tab = remember { mutableIntStateOf(if (eqMode == TribitProtocol.EQ_CUSTOM) 1 else 0) }
    val selPreset = remember(eqMode) { mutableStateOf(presets.firstOrNull { it.send == eqMode }?.id ?: "") }
    val slot1 = remember { mutableStateOf(readEqSlot(prefs, "speaker_eq_custom1")) }
    val slot2 = remember { mutableStateOf(readEqSlot(prefs, "speaker_eq_custom2")) }
    val selSlot = remember { mutableIntStateOf(0) }
    val readoutBand = remember { mutableIntStateOf(-1) }
    Column(Modifier.fillMaxSize().background(PageBlack)) {
        PageHeader(stringResource(R.string.eq_settings), onDismiss)
        EqPageContent(
            presets, EQ_FREQS, customGains, onCustomGain, onApplyCustom, tab, onEqMode, selPreset,
            prefs, context, slot1, selSlot, slot2, readoutBand
        )
    }
}

/**
 * The ten band gains as a curve. A touch picks the band under it, dragging up or down sets its
 * gain, and lifting the finger ends the readout and commits the curve.
 */
@Composable
fun EqCurve(gains: List<Int>, onGainChange: (Int, Int) -> Unit, onReadout: (Int) -> Unit, onCommit: () -> Unit) {
    val onGain by rememberUpdatedState(onGainChange)
    val readout by rememberUpdatedState(onReadout)
    val commit by rememberUpdatedState(onCommit)
    val desc = stringResource(R.string.eq_tab_custom)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(190.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(PanelBg)
            .semantics { contentDescription = desc }
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // The band is picked where the finger lands and stays the same for the whole drag.
                    val band = (down.position.x / size.width * 10).toInt().coerceIn(0, 9)
                    fun gainAt(y: Float) = (EQ_MAX - y / size.height * 2 * EQ_MAX).roundToInt().coerceIn(-EQ_MAX, EQ_MAX)
                    readout(band)
                    onGain(band, gainAt(down.position.y))
                    drag(down.id) { change ->
                        // Consumed so an enclosing scroll does not take the drag.
                        change.consume()
                        onGain(band, gainAt(change.position.y))
                    }
                    readout(-1)
                    commit()
                }
            }
    ) {
        val step = size.width / 10
        fun y(g: Int) = (EQ_MAX - g.coerceIn(-EQ_MAX, EQ_MAX)) / (2f * EQ_MAX) * size.height
        drawLine(Color(0x33FFFFFF), Offset(0f, size.height / 2), Offset(size.width, size.height / 2), 1.dp.toPx())
        val path = Path()
        gains.take(10).forEachIndexed { i, g ->
            if (i == 0) path.moveTo(step / 2, y(g)) else path.lineTo(step * i + step / 2, y(g))
        }
        drawPath(path, Accent, style = Stroke(2.dp.toPx()))
        gains.take(10).forEachIndexed { i, g -> drawCircle(Color.White, 5.dp.toPx(), Offset(step * i + step / 2, y(g))) }
    }
}

/**
 * A custom slot: tapping the label loads it, the save button stores the current curve in it.
 */
@Composable
fun EqSlotButton(label: String, saved: Boolean, selected: Boolean, modifier: Modifier, onClick: () -> Unit, onSave: () -> Unit) {
    Row(
        modifier
            .height(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) PresetSelBg else PanelBg)
            .border(1.dp, if (selected) PresetSelBorder else PanelBorder, RoundedCornerShape(10.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (saved) label + stringResource(R.string.eq_saved_suffix) else label,
            Modifier.weight(1f).fillMaxHeight().clickable(onClick = onClick).wrapContentHeight().padding(start = 10.dp),
            color = if (selected) Color.White else PresetText, fontSize = 13.sp, maxLines = 1
        )
        Text(
            stringResource(R.string.save),
            Modifier.clickable(onClick = onSave).padding(horizontal = 10.dp, vertical = 6.dp),
            color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Puts a stored slot's gains on the curve and applies them; an empty slot changes nothing.
 */
fun loadEqSlot(onGainChange: (Int, Int) -> Unit, onApplyCustom: () -> Unit, values: List<Int>?) {
    if (values == null) return
    values.forEachIndexed(onGainChange)
    onApplyCustom()
}

/**
 * Stores the gains under key as comma-separated numbers.
 */
fun saveEqSlot(prefs: SharedPreferences, key: String, gains: List<Int>) {
    prefs.edit().putString(key, gains.joinToString(",")).apply()
}

/**
 * A slot saved by saveEqSlot, or null when none was saved.
 */
internal fun readEqSlot(prefs: SharedPreferences, key: String): List<Int>? =
    prefs.getString(key, null)?.split(",")?.map { it.toInt() }

/**
 * Ends a drag on the curve by applying the custom EQ.
 */
fun commitEqCurve(onApplyCustom: () -> Unit) {
    onApplyCustom()
}
