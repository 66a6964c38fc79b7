/*
 * Renders the equalizer page as two switchable views: a grid of presets and a custom editor with
 * two save slots and a draggable curve. All state is hoisted, so the caller owns the tab index,
 * the selected preset id, the selected slot, both slot contents and the band being dragged, and
 * this code reads and writes them through the state holders it is given. Tapping a preset records
 * its id and forwards its send value to onPreset. Slot buttons either load stored gains through
 * loadEqSlot or copy the current gains into SharedPreferences through saveCustom1 or saveCustom2.
 * The curve reports the dragged band into readoutBand, which drives the text readout above it.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlaren.audio.R
import com.zenlaren.audio.ui.theme.PanelBg

/**
 * SpeakerScreen 中均衡器分页（EqPage）的内容：预设/自定义标签页、预设网格，
 * 以及自定义槽位、频段读数和均衡曲线。
 */
@Composable
fun ColumnScope.EqPageContent(
    presets: List<EqPreset>,
    freqs: List<String>,
    gains: List<Int>,
    onGainChange: (Int, Int) -> Unit,
    onApplyCustom: () -> Unit,
    selectedTab: MutableIntState,
    onPreset: (Int) -> Unit,
    selPreset: MutableState<String>,
    prefs: SharedPreferences?,
    context: Context,
    slot1: MutableState<List<Int>?>,
    selSlot: MutableIntState,
    slot2: MutableState<List<Int>?>,
    readoutBand: MutableIntState,
) {
    // verticalScroll comes before padding, so the horizontal inset applies to the scrolled content
    // rather than to the scroll viewport.
    val modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp)

    // Holds the shared tab bar plus whichever view selectedTab picks; only value 0 shows presets,
    // and any other value falls through to the custom editor.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The outer 25dp padding narrows the bar, clip rounds the PanelBg fill, and the trailing
        // 3dp padding insets the tabs so the panel shows around them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 25.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(PanelBg)
                .padding(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each pair is a label and the index written to selectedTab, so the list order must
            // match the 0 and 1 checks below.
            val tabs = listOf(stringResource(R.string.eq_tab_preset) to 0, stringResource(R.string.eq_tab_custom) to 1)
            for (tab in tabs) {
                // Both the background brush and the text style key off this one flag, so a tab is
                // styled as selected exactly when its index equals the shared state.
                val eqTabIsSelected = selectedTab.intValue == tab.second
                // 选中的标签使用渐变背景，未选中的为透明
                val tabModifier = Modifier
                    .weight(1f)
                    .height(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (eqTabIsSelected) Brush.horizontalGradient(listOf(TabGradStart, TabGradEnd))
                        else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
                    )
                    .clickable { tabSelected(tab.second, selectedTab) }

                Box(
                    modifier = tabModifier,
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = tab.first,
                        color = if (eqTabIsSelected) Color.White else PresetText,
                        fontSize = 14.sp,
                        fontWeight = if (eqTabIsSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        // ---- 预设界面 ----

        if (selectedTab.intValue == 0) {
            Spacer(Modifier.height(18.dp))
            // 每行两个预设
            for (rowPresets in presets.chunked(2)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    for (preset in rowPresets) {
                        // Selection is by id, so two presets sharing an id would highlight
                        // together.
                        val selected = selPreset.value == preset.id
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) PresetSelBg else PanelBg)
                                .border(1.dp, if (selected) PresetSelBorder else PanelBorder, RoundedCornerShape(10.dp))
                                .clickable { presetSelected(preset, onPreset, selPreset) },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = preset.label,
                                color = if (selected) Color.White else PresetText,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
                // Added after every row including the last, giving 12dp of space below the grid.
                Spacer(Modifier.height(12.dp))
            }
        } else {
            // ---- 自定义界面 ----
            Spacer(Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The first callback marks slot 1 as selected and then loads its stored gains; the
                // second stores the current gains into slot 1.
                EqSlotButton(
                    stringResource(R.string.eq_custom1),
                    slot1.value != null,
                    selSlot.intValue == 1,
                    Modifier.weight(1f),
                    {
                        selSlot.intValue = 1
                        loadEqSlot(onGainChange, onApplyCustom, slot1.value)
                    },
                    { saveCustom1(gains, prefs, context, selSlot, slot1) }
                )
                // Same wiring as slot 1, but for slot 2, its state holder and its own preferences
                // key.
                EqSlotButton(
                    stringResource(R.string.eq_custom2),
                    slot2.value != null,
                    selSlot.intValue == 2,
                    Modifier.weight(1f),
                    {
                        selSlot.intValue = 2
                        loadEqSlot(onGainChange, onApplyCustom, slot2.value)
                    },
                    { saveCustom2(gains, prefs, context, selSlot, slot2) }
                )
            }

            Spacer(Modifier.height(12.dp))

            // 正在拖动的频段显示频率和增益，否则显示拖动提示
            val readoutText = if (readoutBand.intValue in 0 until 10) {
                "${freqs[readoutBand.intValue]} Hz\uff1a" +
                    (if (gains[readoutBand.intValue] > 0) "+" else "") +
                    "${gains[readoutBand.intValue]} dB"
            } else {
                // Any index outside 0 to 9, such as -1, shows the drag hint.
                stringResource(R.string.eq_drag_hint)
            }
            Text(text = readoutText, color = BandLabelGray, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            // The third callback stores the band index reported by the curve so the readout
            // follows the drag; the fourth hands onApplyCustom to commitEqCurve.
            EqCurve(
                gains,
                onGainChange,
                { i: Int -> readoutBand.intValue = i },
                { commitEqCurve(onApplyCustom) }
            )

            Spacer(Modifier.height(4.dp))
            // Every label gets equal weight, so each label sits in a column of equal width,
            // matching the order of freqs.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (f in freqs) {
                    Text(text = f, modifier = Modifier.weight(1f), color = BandLabelGray, fontSize = 10.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * The highlight always moves to the tapped preset, but onPreset is called only when send is
 * non-null.
 */
private inline fun presetSelected(preset: EqPreset, onPreset: (Int) -> Unit, selPreset: MutableState<String>) {
    selPreset.value = preset.id
    preset.send?.let(onPreset)
}

/**
 * Writing the state triggers recomposition, which switches the view between presets and the custom
 * editor.
 */
private inline fun tabSelected(i: Int, selectedTab: MutableIntState) { selectedTab.intValue = i }

/**
 * Marks slot 1 as selected and keeps a separate copy of the gains, so later edits to the live list
 * do not change what the slot shows.
 */
private inline fun saveCustom1(list: List<Int>, prefs: SharedPreferences?, context: Context, selSlot: MutableIntState, slot1: MutableState<List<Int>?>) {
    selSlot.intValue = 1; slot1.value = list.toList()
    // prefs must be non-null here, or the !! throws before the slot is persisted or the toast
    // appears.
    saveEqSlot(prefs!!, "speaker_eq_custom1", list)
    Toast.makeText(context, context.getString(R.string.saved_custom1), Toast.LENGTH_SHORT).show()
}

/**
 * Mirrors saveCustom1 for slot 2, writing under the "speaker_eq_custom2" key and showing the slot
 * 2 confirmation.
 */
private inline fun saveCustom2(list: List<Int>, prefs: SharedPreferences?, context: Context, selSlot: MutableIntState, slot2: MutableState<List<Int>?>) {
    selSlot.intValue = 2; slot2.value = list.toList()
    saveEqSlot(prefs!!, "speaker_eq_custom2", list)
    Toast.makeText(context, context.getString(R.string.saved_custom2), Toast.LENGTH_SHORT).show()
}
