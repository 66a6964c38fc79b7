package com.zenlaren.audio

import android.Manifest
import android.app.Application
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.UserSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.speaker.SpeakerStandIn

/** The speaker card and its pages, from MainActivity with the speaker stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SpeakerCardTest {
    /**
     * An empty rule, so it attaches to the activity the test launches itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var speaker: SpeakerStandIn

    private fun s(id: Int) = app.getString(id)
    /** Waits, running the stand-in's posted replies meanwhile. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Matches a node whose text equals the string exactly, or whose content description contains
     * it, so icon buttons can be found by their label.
     */
    private fun nodes(text: String) = rule.onAllNodes(SemanticsMatcher("t") {
        it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true ||
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
    })
    private fun waitFor(text: String) = until { nodes(text).fetchSemanticsNodes().isNotEmpty() }
    private fun count(text: String, n: Int) = until { nodes(text).fetchSemanticsNodes().size == n }
    /**
     * When a dialog is open its node comes after the card's in the list, so clicking the last
     * match hits the dialog.
     */
    private fun tap(text: String) { waitFor(text); nodes(text).onLast().performClick() } // the top window's
    private fun tap(id: Int) = tap(s(id))
    /** The parameters of every frame of this command the stand-in got, once there are n. */
    private fun sent(cmd: Int, n: Int = 1): List<List<Int>> {
        // The & 0xFF makes the signed command byte unsigned, so commands above 0x7F such as 0x88
        // still match.
        val got = { speaker.received.filter { (it[6].toInt() and 0xFF) == cmd } }
        until { got().size >= n }
        // For the volume frame in BluetoothTest, 08 EE 00 00 00 01 88 01 00 14 94, the slice from
        // 9 to size - 1 is the single byte 0x14, so the result is [20].
        return got().map { f -> f.slice(9 until f.size - 1).map { it.toInt() and 0xFF } }
    }
    /**
     * onNode requires exactly one node with a SetProgress action on screen, so this only works on
     * pages with one slider.
     */
    private fun slide(to: Float) = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }

    /** Signed in, the devices list opens the stand-in's card; control moves to it unless told not to. */
    private fun open(control: Boolean = true, legacy: Boolean = false) {
        speaker = SpeakerStandIn(legacy = legacy).install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        AppStore.init(app)
        runBlocking { AppStore.saveServerUrl("http://127.0.0.1:9"); AppStore.saveSession(UserSession("Ann", "123")) }
        ActivityScenario.launch(MainActivity::class.java)
        tap(speaker.name)
        if (control) tap(R.string.set_as_control)
        // A legacy speaker never sends the 0x02 frame, so the wait is skipped there.
        if (control && !legacy) sent(0x02) // asked for its battery: the protocol is up
    }

    @Test fun cardShowsSpeakerAndDrivesPlayVolumeTwsAndPower() {
        open()
        speaker.notify(speaker.frame(0x0E, 1))
        // Two matches: the battery on the card and on the connected header.
        count("80%", 2) // the card and the connected header
        until { runCatching { rule.onNodeWithText(s(R.string.source_aux)).assertIsSelected() }.isSuccess }
        tap(R.string.source_usb)
        assertEquals(listOf(2), sent(0x0E).last())
        for (id in listOf(R.string.play, R.string.next_track, R.string.prev_track)) tap(id)
        // Play, next and previous each send one 0x87 frame, with parameters 0, 2 and 1 in that
        // order.
        assertEquals(listOf(listOf(0), listOf(2), listOf(1)), sent(0x87, 3))
        val volume = rule.onNodeWithContentDescription(s(R.string.speaker_volume))
        volume.performTouchInput { click(percentOffset(0.75f, 0.5f)) }
        // 0.75 × 32 = 24.
        assertEquals(listOf(24), sent(0x88).last()) // 75% of 0..32
        speaker.notify(speaker.frame(0x09, 8))
        // The later report of 8 shows as 25 on the slider's 0..100 range, which is 8 of the 0..32
        // scale as a percent.
        until {
            volume.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo] == ProgressBarRangeInfo(25f, 0f..100f)
        }
        // The link button first shows the waiting text, then the linked text.
        tap(R.string.tws_link)
        waitFor(s(R.string.tws_waiting))
        waitFor(s(R.string.tws_linked))
        tap(R.string.power_off)
        sent(0x01)
        // After power off a toggle shows off and the volume slider is gone.
        until { rule.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        volume.assertDoesNotExist()
    }

    @Test fun eqPresetCustomCurveAndSavedSlot() {
        open()
        tap(R.string.cell_eq)
        tap(R.string.eq_jazz)
        // Jazz is sent as preset 4.
        assertEquals(listOf(4), sent(0x82).last())
        tap(R.string.eq_tab_custom)
        val curve = rule.onNodeWithContentDescription(s(R.string.eq_tab_custom))
        // Drags the first band, at 5% across, from the middle to the top of the curve. The frame
        // then sends 0xFE, which is 254, the custom EQ id in SpeakerCardRulesTest, followed by 9
        // for band 1 and 0 for the nine others.
        curve.performTouchInput { down(percentOffset(0.05f, 0.5f)); moveTo(percentOffset(0.05f, 0f)); up() }
        assertEquals(listOf(0xFE, 9) + List(9) { 0 }, sent(0x82, 2).last())
        // Saves the current curve to the first custom slot.
        nodes(s(R.string.save)).onFirst().performClick()
        curve.performTouchInput { down(percentOffset(0.05f, 0.5f)); up() } // band 1 back to 0
        tap(R.string.back)
        tap(R.string.cell_eq)
        tap(s(R.string.eq_custom1) + s(R.string.eq_saved_suffix))
        // The fourth 0x82 frame, after jazz, the drag and the reset tap, is the saved curve sent
        // back when the slot is chosen.
        assertEquals(listOf(0xFE, 9) + List(9) { 0 }, sent(0x82, 4).last())
    }

    @Test fun lightControlsSendAndResetShowsReportedState() {
        open()
        tap(R.string.cell_light)
        // Picks mode 2 and mono breath, then green, a brightness of 50 and the fast rhythm; the
        // asserts below check one command each.
        tap(R.string.light_mode_2)
        tap(R.string.light_mono_breath)
        tap("#00FF00")
        slide(50f)
        tap(R.string.light_rhythm_fast)
        assertEquals(listOf(listOf(2)), sent(0x14))
        // Two colour frames: 1, 255, 0, 0 first, then 1, 0, 255, 0 after green is picked.
        assertEquals(listOf(listOf(1, 255, 0, 0), listOf(1, 0, 255, 0)), sent(0x21, 2))
        assertEquals(listOf(0, 50), sent(0x25).last())
        assertEquals(1, sent(0x23).last()[0])
        tap(R.string.reset)
        sent(0x26)
        until { speaker.receivedCommands().takeLast(4) == listOf(0x26, 0x15, 0x22, 0x24) }
        count("#FF0000", 2) // its swatch and the reported colour
        // Two spaces sit between the brightness label and its value.
        waitFor(s(R.string.light_brightness) + "  80")
        rule.onNodeWithText(s(R.string.light_mode_1)).assertIsSelected()
    }

    @Test fun micControlsSendWithTip() {
        open()
        tap(R.string.reverb)
        // A not-detected tip shows for each mic until one reports linked.
        waitFor(s(R.string.mic_not_detected))
        speaker.notify(speaker.frame(0xA4, 1, 1)) // left mic linked
        // Once the left mic reports linked, one tip is left.
        count(s(R.string.mic_not_detected), 1)
        slide(30f)
        assertEquals(listOf(1, 30), sent(0xA0).last())
        tap(R.string.mic_eq_sing)
        tap(R.string.reverb_large)
        tap(R.string.mic_mute)
        // The last frame of each command: mic EQ sing is 1, 0, large reverb is 3 and mute is 1.
        assertEquals(listOf(listOf(1, 0), listOf(3), listOf(1)), listOf(sent(0xA1), sent(0xA2), sent(0xA3)).map { it.last() })
        waitFor(s(R.string.speaker_cmd_sent))
    }

    @Test fun settingsSendAndResetsAskFirst() {
        open()
        tap(R.string.cell_settings)
        // The "30" chip sends 30, 0 under 0x0B; auto power off sends 1 and the prompt tone sends
        // 0.
        tap("30")
        tap(R.string.auto_poweroff)
        tap(R.string.prompt_tone)
        assertEquals(listOf(listOf(30, 0), listOf(1), listOf(0)), listOf(sent(0x0B), sent(0x8C), sent(0x90)).map { it.last() })
        tap(R.string.factory_reset)
        waitFor(s(R.string.factory_reset_confirm))
        assertEquals(0, speaker.factoryResets)
        tap(R.string.ok)
        sent(0x7C)
        tap(R.string.delete_paired)
        tap(R.string.ok)
        // Deleting paired devices also asks first, then sends 0x17.
        sent(0x17)
    }

    @Test fun cardNotUnderControlAsksForControlFirst() {
        // Without control the EQ cell shows a tip and no EQ page; after taking control the page
        // opens.
        open(control = false)
        tap(R.string.cell_eq)
        waitFor(s(R.string.set_control_first))
        rule.onNodeWithText(s(R.string.eq_settings)).assertDoesNotExist()
        tap(R.string.set_as_control)
        tap(R.string.cell_eq)
        waitFor(s(R.string.eq_settings))
    }

    @Test fun nonTribitSpeakerGetsMediaKeysAndNoProtocolTip() {
        open(legacy = true)
        tap(R.string.play)
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        // A legacy speaker gets a system media key instead of a frame; 85 is
        // KEYCODE_MEDIA_PLAY_PAUSE.
        assertEquals(85, keys.first().keyCode)
        tap(R.string.reverb)
        tap(R.string.reverb_off)
        // Mic commands have no frame on the old protocol, so the card shows a no-protocol tip
        // instead.
        waitFor(s(R.string.speaker_cmd_no_protocol))
    }
}
