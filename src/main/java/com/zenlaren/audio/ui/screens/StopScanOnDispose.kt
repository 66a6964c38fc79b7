/*
 * Effect result that calls the manager's stopScan when the effect is disposed.
 */
package com.zenlaren.audio.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zenlaren.audio.ble.SpeakerBleManager

class StopScanOnDispose(private val manager: SpeakerBleManager) : DisposableEffectResult {
    override fun dispose() {
        manager.stopScan()
    }
}
