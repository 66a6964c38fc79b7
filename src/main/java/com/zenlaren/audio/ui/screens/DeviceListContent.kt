/*
 * Renders the paired-device screen from state owned by the caller: a count line, then either an
 * empty-state illustration or a lazy list of device rows. Reading bondedState, audioOff and
 * removedLocallyAddresses during composition makes the screen recompose when any of them changes.
 * Tapping a row passes the device address out through onOpenDevice. A long press only writes the
 * device into deleteConfirmTarget, so any confirmation and removal is left to whatever observes
 * that state.
 */
package com.zenlaren.audio.ui.screens

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlaren.audio.R
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary

/**
 * 페어링된 기기 수와 목록을 보여주고, 기기가 없으면 안내 화면을 보여줍니다.
 * 로컬에서 삭제된 주소는 목록에서 제외됩니다.
 */
@Composable
internal fun DeviceListContent(
    padding: PaddingValues,
    bondedState: State<List<BluetoothDevice>>,
    audioOff: State<Set<String>>,
    onOpenDevice: (String) -> Unit,
    removedLocallyAddresses: SnapshotStateList<String>,
    deleteConfirmTarget: MutableState<BluetoothDevice?>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        // The count comes from the full bonded list before local removals are filtered out. With
        // three bonded devices, one of them removed locally, the header reads 3 and the list shows
        // two rows.
        val bondedCount = bondedState.value.size
        Text(
            text = stringResource(R.string.paired_count, bondedCount),
            fontSize = 13.sp, color = TextSecondary,
            modifier = Modifier.padding(start = 16.dp, top = 2.dp),
        )

        // The branch is also chosen from that unfiltered count, so the empty-state view appears
        // only when the bonded list itself is empty.
        when {
            bondedCount == 0 -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // 기기가 없을 때 스피커 이미지를 둥근 상자 안에 보여줍니다.
                    Box(
                        modifier = Modifier
                            .size(220.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFF141A21)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // With contentDescription set to null, accessibility services skip the
                        // illustration, and the two texts below carry the meaning.
                        Image(
                            painter = painterResource(R.drawable.speaker_flip04),
                            contentDescription = null,
                            modifier = Modifier.size(150.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Spacer(Modifier.height(26.dp))
                    Text(
                        text = stringResource(R.string.no_devices),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = TextPrimary,
                    )
                    Text(
                        text = stringResource(R.string.no_devices_hint),
                        fontSize = 13.sp,
                        color = TextSecondary,
                        modifier = Modifier.padding(top = 8.dp, bottom = 0.dp),
                    )
                }
            }

            else -> {
                // fillMaxSize lets the list take the height left under the count text. Its own
                // content padding insets the rows from the edges and spaces them 12dp apart.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each row is keyed by its address, so Compose keeps row state tied to the
                    // same device when others are added or removed. Addresses must therefore be
                    // unique within the list, because LazyColumn throws on duplicate keys.
                    items(
                        bondedState.value.filter {
                            // The filter runs again on each recomposition against the snapshot
                            // list. Adding an address to removedLocallyAddresses therefore hides
                            // that row at once without changing the bonded list.
                            it.address !in removedLocallyAddresses
                        },
                        key = { it.address },
                    ) { device: BluetoothDevice ->
                        DeviceRow(
                            device = device,
                            selected = device.address in audioOff.value,
                            onClick = { onOpenDevice(device.address) },
                            onLongClick = { deleteConfirmTarget.value = device },
                        )
                    }
                }
            }
        }
    }
}
