/*
 * Connects the EQ page composable to Compose state owned by the caller and to the BLE manager.
 * Preset modes are sent at once, while custom gains are edited locally and sent together. Each
 * send result goes to tip along with the card's scope.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenlaren.audio.ble.SpeakerBleManager
import kotlinx.coroutines.CoroutineScope

class SpeakerEqPageContent(
    private val cardScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val manager: SpeakerBleManager,
    private val customGains: SnapshotStateList<Int>,
    private val eqModeState: MutableIntState,
    private val showEqPageState: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // eqMode is only read here and never written, so the selected preset shows once
        // eqModeState changes somewhere else. onCustomGain stores values without limits. Only the
        // copy sent by onApplyCustom is clamped, so any gain above EQ_MAX goes out as EQ_MAX.
        EqPage(
            eqMode = eqModeState.intValue,
            customGains = customGains,
            onEqMode = { showTip(manager.setTribitEq(it)) },
            onCustomGain = { index, value -> customGains[index] = value },
            onApplyCustom = { showTip(manager.setCustomEq(customGains.toList().map { it.coerceIn(-EQ_MAX, EQ_MAX) })) },
            onDismiss = { showEqPageState.value = false }
        )
    }

    /**
     * The manager's Boolean result is passed on unchanged as sent.
     */
    private fun showTip(sent: Boolean) {
        tip(cardScope, snackbar, context, sent)
    }
}
