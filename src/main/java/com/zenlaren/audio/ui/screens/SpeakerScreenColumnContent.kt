/*
 * Renders the header row of the card for a connected speaker: a Bluetooth badge, the device name
 * and a connected hint, and the battery level on the right. In tribit mode it adds one
 * accent-coloured line built from the current source mode and the TWS link flag. The caller owns
 * both values as Compose state holders, so changes to them recompose this content.
 */
package com.zenlaren.audio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerState
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary

/**
 * Can only be called inside a Column. The state holders are passed rather than plain values so
 * that they are read here, and a change to them recomposes just this content.
 */
@Composable
internal fun ColumnScope.SpeakerConnectedCardContent(
    state: SpeakerState.Connected,
    tribitMode: Boolean,
    sourceModeState: MutableIntState,
    twsConnectedState: MutableState<Boolean>
) {
    val sourceMode by sourceModeState
    val twsConnected by twsConnectedState
    // Connected speaker header: icon, name, optional source/TWS line and battery level
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(Accent), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Bluetooth, contentDescription = null, tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // The weight takes all width left after the badge and battery, so the battery icon and
        // text stay pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(state.device.name, color = TextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(id = R.string.speaker_connected_tip), color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            // Source modes outside 0..3 count as unknown and are left out. For example, with
            // sourceMode 5 and TWS connected, only the TWS segment shows; with mode 5 and no TWS,
            // the line is skipped.
            if (tribitMode && (sourceMode in 0..3 || twsConnected)) {
                // The Context is only needed so that modeLabel can resolve the name of the mode.
                val ctx = LocalContext.current
                val segs = mutableListOf<String>()
                if (sourceMode in 0..3) segs.add(stringResource(id = R.string.source_label, modeLabel(sourceMode, ctx)))
                if (twsConnected) segs.add(stringResource(id = R.string.tws_connected))
                // With both a source and TWS, the two segments appear on one line separated by " ·
                // ".
                Text(
                    text = segs.joinToString(" · "),
                    color = Accent,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Icon(Icons.Filled.BatteryFull, contentDescription = null, tint = Accent)
        Spacer(Modifier.width(4.dp))
        // A null battery shows "--" instead of a percentage; for example, 80 renders as "80%".
        Text(state.battery?.let { "$it%" } ?: "--", color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}
