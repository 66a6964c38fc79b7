package com.zenlaren.audio

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.UserSession
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.speaker.SpeakerStandIn
import stubs.speaker.advertisePlainDevice
import stubs.speaker.bluetoothAdapter

/** The devices and scan tabs from MainActivity, with the speaker stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DevicesScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val speaker = SpeakerStandIn()
    private lateinit var activity: Activity

    private fun launch(granted: Boolean, bonded: Boolean = true) {
        speaker.install(bonded)
        if (granted) shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        AppStore.init(app)
        // The session makes the app open on its main tabs instead of the login screen.
        runBlocking { AppStore.saveServerUrl("http://127.0.0.1:9"); AppStore.saveSession(UserSession("Ann", "123")) }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun s(id: Int) = app.getString(id)
    /**
     * Substring match, because rows join a name or address with other text, such as the signal
     * strength in brackets.
     */
    private fun nodes(text: String) = rule.onAllNodes(hasText(text, substring = true))
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun shown(text: String) = until { nodes(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Used to compare the vertical order of two rows; a smaller top is higher on screen.
     */
    private fun top(text: String) = nodes(text).fetchSemanticsNodes().first().boundsInRoot.top
    /**
     * Clicks the first match, since a label can appear in more than one place.
     */
    private fun tap(text: String) {
        until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text)).onFirst().performClick()
    }

    @Test
    fun askedPermissionListsPairedSpeakerAndLongPressDeletesIt() {
        launch(granted = false)
        // Without granted permissions, the activity asks for them itself.
        until { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), request.requestedPermissions.toList())
        // Grants in the shadow first so the app's own permission checks pass. The result is then
        // delivered with IntArray(2), whose zeros equal PERMISSION_GRANTED, so both count as
        // granted.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        shown(speaker.name)
        shown(speaker.address)
        // A swipe over the row must not open the row's menu; the next assert checks that no
        // set-as-control option appeared.
        nodes(speaker.address).onFirst().performTouchInput { swipeUp() } // a scroll, not a tap
        rule.waitForIdle()
        assertTrue(nodes(s(R.string.set_as_control)).fetchSemanticsNodes().isEmpty())
        // A long press built by hand: down, a real sleep past the row's wall-clock threshold, then
        // up, because the test clock would not move the row's timer.
        nodes(speaker.address).onFirst().performTouchInput { down(center) }
        Thread.sleep(600) // the row times its long press on the wall clock
        nodes(speaker.address).onFirst().performTouchInput { up() }
        shown(s(R.string.delete_device))
        tap(s(R.string.ok))
        shown(s(R.string.main_bluetooth_speaker_empty))
        // Confirming the delete removes the bond on the stub device itself, not only the row.
        assertEquals(BluetoothDevice.BOND_NONE, speaker.device.bondState)
        assertTrue(nodes(speaker.address).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun scanListsSpeakerFirstConnectsAndStopsWhenLeft() {
        advertisePlainDevice("Headset", "00:11:22:33:44:99", rssi = -40)
        speaker.linkDelayMs = 1000
        launch(granted = true, bonded = false)
        tap(s(R.string.add_new_device))
        tap(s(R.string.speaker_scan))
        shown("Headset")
        // The speaker at -60 dBm sits above the headset at -40 dBm, so speakers rank before signal
        // strength.
        assertTrue(top("(-60 dBm)") < top("(-40 dBm)")) // the speaker first, though weaker
        shown(s(R.string.speaker_stop_scan))
        rule.onNodeWithContentDescription(s(R.string.back)).performClick()
        shown(s(R.string.add_new_device))
        // Going back from the scan page must leave no scan running on the stub adapter.
        assertTrue(shadowOf(bluetoothAdapter().bluetoothLeScanner).activeScans.isEmpty())
        tap(s(R.string.add_new_device))
        tap(s(R.string.speaker_connect))
        shown(s(R.string.speaker_connecting))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        shown(s(R.string.speaker_connected_tip))
        shown("80%")
        until { rule.onAllNodesWithContentDescription(s(R.string.play)).fetchSemanticsNodes().isNotEmpty() } // its card, though unpaired
    }

    @Test
    fun openingPairedSpeakerShowsItsCardOnTheScanTab() {
        launch(granted = true)
        tap(speaker.name)
        shown(s(R.string.set_as_control))
        shown(s(R.string.my_devices))
    }
}
