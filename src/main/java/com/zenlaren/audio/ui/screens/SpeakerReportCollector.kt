/*
 * Feeds a stream of TribitEvent values into two Compose states. As a FlowCollector it can be
 * passed straight to a flow's collect.
 */
package com.zenlaren.audio.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenlaren.audio.ble.TribitEvent
import kotlinx.coroutines.flow.FlowCollector

class SpeakerReportCollector(
    private val sourceModeState: MutableIntState,
    private val twsConnectedState: MutableState<Boolean>,
) : FlowCollector<TribitEvent> {
    override suspend fun emit(event: TribitEvent) {
        // Only mode and TWS reports change state, and each one overwrites the last value. All
        // other events are dropped.
        when (event) {
            is TribitEvent.ModeReport -> sourceModeState.intValue = event.mode
            is TribitEvent.TwsReport -> twsConnectedState.value = event.connected
            else -> {}
        }
    }
}
