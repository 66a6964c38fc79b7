package com.zenlaren.audio.ui.screens

import com.zenlaren.audio.ble.SpeakerBleManager

/**
 * Queries the light color/brightness, rhythm and mode from the speaker.
 */
internal fun queryLights(manager: SpeakerBleManager) {
    // Sends three separate queries in a fixed order, and none waits for another's reply.
    manager.queryLightColorBrightness()
    manager.queryLightRhythm()
    manager.queryLightMode()
}
