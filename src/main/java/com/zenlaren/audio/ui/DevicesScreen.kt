package com.zenlaren.audio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ui.screens.DeviceListScreen
import com.zenlaren.audio.ui.screens.NavData

/** The devices tab: the paired speakers; adding one or opening one goes to the scan tab. */
@Composable
fun DevicesScreen(
    ble: SpeakerBleManager,
    tabs: NavHostController,
    supplyTopBar: @Composable RowScope.() -> Unit,
) {
    DeviceListScreen(
        manager = ble,
        onAddDevice = { tabs.navigate("scan") { launchSingleTop = true } },
        onOpenDevice = { address ->
            NavData.focusAddress = address
            tabs.navigate("scan") { launchSingleTop = true }
        },
        topBarActions = supplyTopBar,
    )
}
