/*
 * Maps a scan result's RSSI to one of four signal labels and draws a row card for a BleDevice. The
 * card shows an icon tile, the device name (or a fallback for an empty name), the address and a
 * signal line, followed by a connect button. signalLabelRes supplies the signal words that
 * DeviceCard prints next to the raw dBm figure. The button calls the caller's onConnect unchanged,
 * so the card holds no state of its own.
 */
package com.zenlaren.audio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.BleDevice
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.PageBlack
import com.zenlaren.audio.ui.theme.PanelBg
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary

/** Signal words for an RSSI: -60 dBm and up strong, -70 good, -80 weak, below that very weak. */
internal fun signalLabelRes(rssi: Int): Int = when {
    // Each bound is inclusive and the branches are tried from the strongest down. For example, -65
    // fails >= -60 but passes >= -70, giving signal_good. -80 still gives signal_weak, and -81
    // falls through to signal_very_weak.
    rssi >= -60 -> R.string.signal_strong
    rssi >= -70 -> R.string.signal_good
    rssi >= -80 -> R.string.signal_weak
    else -> R.string.signal_very_weak
}

/** A nearby device from the scan: icon, name, address and signal, and its connect button. */
@Composable
fun DeviceCard(device: BleDevice, onConnect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(PanelBg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A device flagged isLikelySpeaker gets the Accent circle and the speaker icon; any other
        // device gets the TextWeak circle and the Bluetooth icon.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(if (device.isLikelySpeaker) Accent else TextWeak),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (device.isLikelySpeaker) Icons.Filled.Speaker else Icons.Filled.Bluetooth,
                contentDescription = null,
                tint = Color.White
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take all the width left over, which keeps the connect
        // button at the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A device with an empty name shows the speaker_unnamed_device string instead of a
            // blank line.
            Text(
                device.name.ifEmpty { stringResource(R.string.speaker_unnamed_device) },
                color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            Text(device.address, color = TextSecondary, fontSize = 12.sp)
            // For an RSSI of -72, signalLabelRes picks signal_weak. The line then reads as the
            // signal_label text, a colon, the weak words and "(-72 dBm)".
            Text(
                "${stringResource(R.string.signal_label)}: ${stringResource(signalLabelRes(device.rssi))} (${device.rssi} dBm)",
                color = TextSecondary, fontSize = 12.sp
            )
        }
        // The button runs onConnect directly on each tap; nothing here blocks a second tap while a
        // connection is in progress.
        Button(
            onClick = onConnect,
            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = PageBlack)
        ) {
            Text(stringResource(R.string.speaker_connect))
        }
    }
}
