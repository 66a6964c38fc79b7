/*
 * Shows a titled, wrapping row of filter chips, one per label in SpeakerProtocol.eqModes, and uses
 * each label's list position as its mode number. The chip whose position equals selectedEq is
 * drawn as selected. A tap stores that position in selectedEq and then launches selectEqMode in
 * the caller's scope with the manager, position, snackbar and context.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenlaren.audio.R
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ble.SpeakerProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary

@Composable
fun EqModeSection(
    scope: CoroutineScope,
    manager: SpeakerBleManager,
    context: Context,
    selectedEq: MutableIntState,
    snackbar: SnackbarHostState,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.speaker_eq), color = TextPrimary, style = MaterialTheme.typography.titleMedium)
        // FlowRow moves chips onto further lines when they do not fit the available width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is both the stored selection and the value sent, so tapping the third
            // label stores and sends 2.
            SpeakerProtocol.eqModes.forEachIndexed { index, label ->
                val selected = selectedEq.intValue == index
                // onClick sets selectedEq before launching, so the highlight moves on the next
                // recomposition without waiting for selectEqMode to finish.
                FilterChip(
                    selected = selected,
                    onClick = {
                        selectedEq.intValue = index
                        scope.launch { selectEqMode(manager, index, snackbar, context) }
                    },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = TrackGray,
                        labelColor = TextSecondary,
                        selectedContainerColor = SelBg,
                        selectedLabelColor = SelText,
                    ),
                )
            }
        }
    }
}
