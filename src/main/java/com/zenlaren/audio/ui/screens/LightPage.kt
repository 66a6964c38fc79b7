/*
 * Shows and drives the speaker's light settings. A wiring overload hands mutable state holders to
 * SpeakerLightPageContent, and a stateless overload draws the page from the speaker's replies and
 * reports every choice through callbacks. Effect chips, colour swatches, a brightness slider and a
 * reset button each first record the picked effect id through onSelId, then send a command. The
 * highlighted chip comes from that id, or from the reported mode while no id is set. Readouts show
 * "--" when a reply is missing or negative.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/** Colours offered for the single-colour effects. */
private val LIGHT_COLORS = listOf(
    Color(0xFFFF0000), Color(0xFF00FF00), Color(0xFF0000FF),
    Color(0xFFFFFF00), Color(0xFFFF00FF), Color(0xFFFFFFFF)
)

/**
 * The card's light page, wired to the manager by SpeakerLightPageContent.
 */
@Composable
fun LightPage(
    cardScope: CoroutineScope, snackbar: SnackbarHostState, context: Context, manager: SpeakerBleManager,
    lightMode: MutableIntState, lightColorReply: MutableState<IntArray?>, lightBrightnessReply: MutableIntState,
    lightRhythmReply: MutableIntState, lightSelId: MutableState<String>, showLightPage: MutableState<Boolean>
) {
    // The states, scope, snackbar, context and manager are passed through unchanged;
    // SpeakerLightPageContent.Content() draws the page.
    SpeakerLightPageContent(
        cardScope, snackbar, context, manager, lightMode, lightColorReply,
        lightBrightnessReply, lightRhythmReply, lightSelId, showLightPage
    ).Content()
}

/**
 * The light page: one effect at a time (off, modes 1-3, single colour solid or breathing, rhythm
 * normal / fast / frequency), the colour, the brightness and reset. The values shown are the
 * speaker's replies; selId is the effect picked here, and until one is picked the reported mode
 * is shown selected.
 */
@Composable
fun LightPage(
    mode: Int,
    colorReply: IntArray?,
    brightnessReply: Int,
    rhythmReply: Int,
    selId: String,
    onSelId: (String) -> Unit,
    onMode: (Int) -> Unit,
    onColor: (Int, Int, Int, Int) -> Unit,
    onBrightness: (Int, Int) -> Unit,
    onRhythm: (Int, Int) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    // A picked id always wins. With an empty selId, mode 2 gives "mode2", while mode 5 gives ""
    // and no chip is highlighted.
    val shown = selId.ifEmpty { if (mode in 0..3) "mode$mode" else "" }
    // The single-colour effects send colour index 0 (solid) or 1 (breathing) with the colour.
    val rgb = colorReply ?: intArrayOf(255, 255, 255)
    // Because monoIndex comes from the shown effect, a swatch tap keeps breathing when breathing
    // is shown. From any other effect, including a rhythm or mode chip, it switches to solid.
    val monoIndex = if (shown == "breath") 1 else 0
    // The rhythm effects are sent with the speaker's reported rhythm level.
    val level = rhythmReply.coerceAtLeast(0)
    // Each entry holds a chip id, which is compared with shown, a label resource and the send
    // action. The solid and breath chips resend the last reported colour, or white when no colour
    // has been reported. The rhythm chips send the reported level, which is clamped so that -1
    // becomes 0.
    val effects: List<Triple<String, Int, () -> Unit>> = listOf(
        Triple("mode0", R.string.light_off) { onMode(TribitProtocol.LIGHT_OFF) },
        Triple("mode1", R.string.light_mode_1) { onMode(TribitProtocol.LIGHT_MODE_1) },
        Triple("mode2", R.string.light_mode_2) { onMode(TribitProtocol.LIGHT_MODE_2) },
        Triple("mode3", R.string.light_mode_3) { onMode(TribitProtocol.LIGHT_MODE_3) },
        Triple("solid", R.string.light_mono_solid) { onColor(0, rgb[0], rgb[1], rgb[2]) },
        Triple("breath", R.string.light_mono_breath) { onColor(1, rgb[0], rgb[1], rgb[2]) },
        Triple("rhythm0", R.string.light_rhythm_normal) { onRhythm(0, level) },
        Triple("rhythm1", R.string.light_rhythm_fast) { onRhythm(1, level) },
        Triple("rhythm2", R.string.light_rhythm_freq) { onRhythm(2, level) },
    )
    Column(Modifier.fillMaxSize().background(PageBlack).verticalScroll(rememberScrollState())) {
        PageHeader(stringResource(R.string.light_settings), onDismiss)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((id, label, send) in effects) {
                    // onSelId is called before send, so the chip is highlighted right away without
                    // waiting for the speaker to reply.
                    FilterChip(
                        selected = shown == id,
                        onClick = { onSelId(id); send() },
                        label = { Text(stringResource(label)) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = TrackGray, labelColor = TextSecondary,
                            selectedContainerColor = SelBg, selectedLabelColor = SelText,
                        ),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (c in LIGHT_COLORS) {
                    // Color channels are floats from 0 to 1, so scaling by 255 and rounding turns
                    // a full channel into 255 and an empty one into 0.
                    val r = (c.red * 255).roundToInt()
                    val g = (c.green * 255).roundToInt()
                    val b = (c.blue * 255).roundToInt()
                    // The hex text is not drawn; it only serves as the swatch's accessibility
                    // description.
                    val hex = "#%02X%02X%02X".format(r, g, b)
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).background(c).border(1.dp, PanelBorder, CircleShape)
                            .semantics { contentDescription = hex }
                            .clickable {
                                // A colour switches to a single-colour effect, breathing when that was picked.
                                onSelId(if (monoIndex == 1) "breath" else "solid")
                                // The swatch's own r, g and b are sent, not the reply, so the
                                // readout below only changes once the speaker reports the new
                                // colour.
                                onColor(monoIndex, r, g, b)
                            }
                    )
                }
            }
            // The colour last reported by the speaker.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Color(Int, Int, Int) takes 0 to 255 channels, which matches the reply array.
                // With no reply, the dot shows the panel background colour.
                Box(
                    Modifier.size(18.dp).clip(CircleShape)
                        .background(colorReply?.let { Color(it[0], it[1], it[2]) } ?: PanelBg)
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    colorReply?.let { "#%02X%02X%02X".format(it[0], it[1], it[2]) } ?: "--",
                    color = TextSecondary, fontSize = 13.sp
                )
            }
            // A negative brightnessReply is treated as "no reply" and shown as "--".
            Text(
                stringResource(R.string.light_brightness) + "  " + (if (brightnessReply >= 0) "$brightnessReply" else "--"),
                color = TextPrimary, fontSize = 15.sp
            )
            // remember is keyed on brightnessReply, so each new reply resets the slider to the
            // reported value. Coercion keeps a missing -1 at 0, inside the slider's range.
            var brightness by remember(brightnessReply) { mutableFloatStateOf(brightnessReply.coerceIn(0, 100).toFloat()) }
            // Only onValueChangeFinished sends, so a drag sends one value on release, rounded:
            // 42.6 becomes 43. The first argument is always 0.
            Slider(
                brightness, { brightness = it }, valueRange = 0f..100f,
                onValueChangeFinished = { onBrightness(0, brightness.roundToInt()) },
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Accent, inactiveTrackColor = TrackGray)
            )
            Text(
                stringResource(R.string.light_rhythm_freq) + "  " + (if (rhythmReply >= 0) "$rhythmReply" else "--"),
                color = TextSecondary, fontSize = 13.sp
            )
            Spacer(Modifier.height(6.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(PanelBg)
                    .clickable {
                        // After a reset the highlight follows the mode the speaker reports again.
                        onSelId("")
                        // Clearing selId before onReset makes the highlight fall back to the
                        // reported mode, as described in the comment above.
                        onReset()
                    }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(stringResource(R.string.reset), color = Accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}
