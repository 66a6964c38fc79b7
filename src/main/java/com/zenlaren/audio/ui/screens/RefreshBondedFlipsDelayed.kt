package com.zenlaren.audio.ui.screens

import com.zenlaren.audio.ble.SpeakerBleManager
import kotlinx.coroutines.delay

/**
 * 800ms 대기한 뒤 bonded flip 목록을 다시 조회합니다.
 */
suspend fun refreshBondedFlipsDelayed(manager: SpeakerBleManager) {
    // The wait is cancellable, so a cancelled scope never reaches the refresh.
    delay(800L)
    manager.refreshBondedFlips()
}
