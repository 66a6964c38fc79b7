/*
 * Bottom sheets for the speaker's microphone and general settings, built from the private
 * SpeakerSheet frame and its chip, title and action helpers. Every control keeps its own
 * remembered state, starting from fixed defaults rather than anything the speaker reports. Each
 * control updates that state and then calls its callback when the user changes it. The settings
 * sheet routes its two destructive actions through one confirm state, which holds the prompt text
 * and the action. An AlertDialog shows while that state is set and disappears once it is cleared.
 */
package com.zenlaren.audio.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.TribitProtocol
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.PanelBg
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary
import kotlin.math.roundToInt

/**
 * The mic sheet: volume per mic (mic_not_detected while a mic's link state is false or unknown),
 * mic EQ, reverb and mute. Each control calls its callback as soon as it changes.
 */
@Composable
fun MicSheet(
    micLConnected: Boolean?,
    micRConnected: Boolean?,
    onVolume: (Int, Int) -> Unit,
    onEq: (Int, Int) -> Unit,
    onReverb: (Int) -> Unit,
    onMute: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // The two volume states line up by index with the mics list below, left then right. eq and
    // reverb start at -1 and change only through chip taps.
    val volumes = remember { listOf(mutableFloatStateOf(50f), mutableFloatStateOf(50f)) }
    val eq = remember { mutableIntStateOf(-1) }
    val reverb = remember { mutableIntStateOf(-1) }
    val mute = remember { mutableStateOf(false) }
    SpeakerSheet(R.string.reverb_settings, onDismiss) {
        Text(stringResource(R.string.reverb_hint), color = TextSecondary, fontSize = 13.sp)
        SectionTitle(R.string.mic_volume)
        val mics = listOf(
            Triple(TribitProtocol.MIC_LEFT, R.string.mic_left, micLConnected),
            Triple(TribitProtocol.MIC_RIGHT, R.string.mic_right, micRConnected)
        )
        // i picks the volume state for the mic, so the order of mics must match the order of
        // volumes.
        mics.forEachIndexed { i, (mic, label, linked) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(label), Modifier.width(72.dp), color = TextPrimary, fontSize = 14.sp)
                // Only a true link state shows the slider; false and null both show the
                // not-detected text. The mic's volume state is kept while hidden.
                if (linked == true) {
                    val v = volumes[i]
                    // The slider updates the shown value on every move but sends onVolume only
                    // when the drag ends, rounded. For example, 62.6 goes out as 63.
                    Slider(
                        v.floatValue, { v.floatValue = it }, Modifier.weight(1f), valueRange = 0f..100f,
                        onValueChangeFinished = { onVolume(mic, v.floatValue.roundToInt()) },
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Accent, inactiveTrackColor = TrackGray)
                    )
                    // The label reads the same rounded value that onVolume receives.
                    Text(
                        stringResource(R.string.mic_volume_val, v.floatValue.roundToInt()),
                        Modifier.width(36.dp), color = TextSecondary, fontSize = 13.sp
                    )
                } else {
                    Text(stringResource(R.string.mic_not_detected), color = TextSecondary, fontSize = 14.sp)
                }
            }
        }
        // The chip state is set before onEq runs, so the tapped chip shows as selected whatever
        // the callback does.
        SectionTitle(R.string.mic_eq)
        // The mic EQ goes out as its preset value with gain 0.
        Chips(
            listOf(
                TribitProtocol.MIC_EQ_STANDARD to R.string.mic_eq_standard,
                TribitProtocol.MIC_EQ_SING to R.string.mic_eq_sing,
                TribitProtocol.MIC_EQ_LIVE to R.string.mic_eq_live
            ),
            eq.intValue
        ) { eq.intValue = it; onEq(it, 0) }
        SectionTitle(R.string.reverb)
        // Tapping the reverb chip that is already selected sends the same value to onReverb again.
        Chips(
            listOf(
                TribitProtocol.MIC_REVERB_OFF to R.string.reverb_off,
                TribitProtocol.MIC_REVERB_SMALL to R.string.reverb_small,
                TribitProtocol.MIC_REVERB_MEDIUM to R.string.reverb_medium,
                TribitProtocol.MIC_REVERB_LARGE to R.string.reverb_large
            ),
            reverb.intValue
        ) { reverb.intValue = it; onReverb(it) }
        // An empty status hides the second line, so the colour given here is never shown.
        ToggleRow(stringResource(R.string.mic_mute), "", TextSecondary, mute.value) { on ->
            mute.value = on
            onMute(on)
        }
    }
}

/**
 * The settings sheet: sleep timer, auto power-off, prompt tone, and factory reset and deleting the
 * paired devices, each behind its confirm dialog.
 */
@Composable
fun SettingsSheet(
    onSleepTime: (Int) -> Unit,
    onAutoPowerOff: (Boolean) -> Unit,
    onPromptTone: (Boolean) -> Unit,
    onFactoryReset: () -> Unit,
    onDeleteDevices: () -> Unit,
    onDismiss: () -> Unit
) {
    // -1 matches none of the sleep chip values, so no sleep chip shows selected until one is
    // tapped. Auto power-off starts off and the prompt tone starts on.
    val sleep = remember { mutableIntStateOf(-1) }
    val autoOff = remember { mutableStateOf(false) }
    val prompt = remember { mutableStateOf(true) }
    // The confirm text and the action of the dialog on screen, null while none shows.
    val confirm = remember { mutableStateOf<Pair<Int, () -> Unit>?>(null) }
    SpeakerSheet(R.string.page_settings, onDismiss) {
        SectionTitle(R.string.sleep_timer)
        // Minutes; 0 turns the timer off.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // 0 is labelled with the off string; the other values are shown as bare numbers.
            for (m in listOf(0, 15, 30, 60, 90)) {
                // Tapping the selected chip still calls onSleepTime again with the same minutes.
                SheetChip(if (m == 0) stringResource(R.string.off) else "$m", sleep.intValue == m) {
                    sleep.intValue = m
                    onSleepTime(m)
                }
            }
        }
        // The local switch flips before the callback runs, and nothing here reverts it.
        ToggleRow(stringResource(R.string.auto_poweroff), "", TextSecondary, autoOff.value) { on ->
            autoOff.value = on
            onAutoPowerOff(on)
        }
        ToggleRow(stringResource(R.string.prompt_tone), "", TextSecondary, prompt.value) { on ->
            prompt.value = on
            onPromptTone(on)
        }
        // A tap only stores the prompt and its action. A second tap before answering replaces the
        // pending pair.
        ActionRow(R.string.factory_reset) { confirm.value = R.string.factory_reset_confirm to onFactoryReset }
        ActionRow(R.string.delete_paired) { confirm.value = R.string.delete_paired_confirm to onDeleteDevices }
    }
    // The dialog is composed after the sheet whenever confirm holds a pair. OK clears the pair
    // before running the action, while cancel or an outside dismiss clear it without running
    // anything.
    confirm.value?.let { (text, action) ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton({ confirm.value = null; action() }) { Text(stringResource(R.string.ok), color = Accent) }
            },
            dismissButton = {
                TextButton({ confirm.value = null }) { Text(stringResource(R.string.cancel), color = TextSecondary) }
            },
            text = { Text(stringResource(text), color = TextPrimary) },
            containerColor = PanelBg
        )
    }
}

@Composable
private fun SpeakerSheet(@StringRes title: Int, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // skipPartiallyExpanded opens the sheet straight to full height. Closing it by swipe or by
    // tapping outside goes to onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = PanelBg
    ) {
        // verticalScroll lets long content, such as the mic sheet, scroll inside the sheet. The
        // title always comes first, then the content, with 8 dp between items.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(stringResource(title), color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun SectionTitle(@StringRes text: Int) {
    Text(stringResource(text), Modifier.padding(top = 6.dp), color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun Chips(options: List<Pair<Int, Int>>, selected: Int, onSelect: (Int) -> Unit) {
    // Each option pairs the value to send with a string resource for its label. A chip is selected
    // when its value equals selected, and a tap passes that value rather than its position.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((value, label) in options) SheetChip(stringResource(label), selected == value) { onSelect(value) }
    }
}

@Composable
private fun SheetChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Unselected chips use the plain track colour, and selected chips use the SelBg and SelText
    // pair.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = TrackGray, labelColor = TextSecondary,
            selectedContainerColor = SelBg, selectedLabelColor = SelText,
        ),
    )
}

@Composable
private fun ActionRow(@StringRes text: Int, onClick: () -> Unit) {
    // The clickable area spans the whole row width, not just the text.
    Text(
        stringResource(text),
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        color = Color(0xFFE5533D), fontSize = 15.sp
    )
}
