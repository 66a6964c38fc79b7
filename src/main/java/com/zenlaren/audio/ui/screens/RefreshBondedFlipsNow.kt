package com.zenlaren.audio.ui.screens

import com.zenlaren.audio.ble.SpeakerBleManager

/**
 * bonded flip 목록을 즉시 다시 조회합니다.
 */
fun refreshBondedFlipsNow(manager: SpeakerBleManager) {
    // Refreshes with no delay, directly in the caller, without needing a coroutine.
    manager.refreshBondedFlips()
}
