/*
 * Connects the light page composable to the BLE manager and to state owned by the caller. The
 * mode, color, brightness and rhythm reply states are only read here. Each change goes straight to
 * the manager, and its Boolean result becomes a snackbar tip. The one local state is the selected
 * id.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenlaren.audio.ble.SpeakerBleManager
import kotlinx.coroutines.CoroutineScope

class SpeakerLightPageContent(
    private val cardScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val manager: SpeakerBleManager,
    private val lightModeState: MutableIntState,
    private val lightColorReplyState: MutableState<IntArray?>,
    private val lightBrightnessReplyState: MutableIntState,
    private val lightRhythmReplyState: MutableIntState,
    private val lightSelIdState: MutableState<String>,
    private val showLightPageState: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Only onSelId and onDismiss write state directly. Every other callback sends a command
        // and shows its tip.
        LightPage(
            mode = lightModeState.intValue,
            colorReply = lightColorReplyState.value,
            brightnessReply = lightBrightnessReplyState.intValue,
            rhythmReply = lightRhythmReplyState.intValue,
            selId = lightSelIdState.value,
            onSelId = { lightSelIdState.value = it },
            onMode = { showTip(manager.setLightEffect(it)) },
            onColor = { index, r, g, b -> showTip(manager.setLightColor(index, r, g, b)) },
            onBrightness = { zone, value -> showTip(manager.setLightBrightness(zone, value)) },
            onRhythm = { id, level -> showTip(manager.setLightRhythm(id, level)) },
            onReset = {
                val ok = manager.resetLightParams()
                if (ok) {
                    // Queries run only when the reset command was sent.
                    manager.queryLightMode()
                    // The three queries re-read mode, color with brightness, and rhythm, so the
                    // reply states can pick up the values after the reset. Their own results are
                    // ignored.
                    manager.queryLightColorBrightness()
                    manager.queryLightRhythm()
                }
                showTip(ok)
            },
            onDismiss = { showLightPageState.value = false }
        )
    }

    /**
     * For reset, the tip reflects only resetLightParams, not whether the follow-up queries were
     * sent.
     */
    private fun showTip(sent: Boolean) {
        tip(cardScope, snackbar, context, sent)
    }
}
