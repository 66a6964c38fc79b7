/*
 * Unit-tests helpers from the speaker card screens without composing any UI: SpeakerEventCollector
 * turns speaker events into Compose state, applyVolumeSlider turns a pointer position into a
 * volume percent, and the EQ slot helpers save, read and apply ten band values. The collector test
 * builds its state holders by hand and passes them in, so each emitted event can be checked
 * against the holder it should change. The collector only acts for the device whose address is in
 * the active state.
 */
package com.zenlaren.audio

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ble.TribitEvent
import com.zenlaren.audio.ui.screens.SpeakerEventCollector
import com.zenlaren.audio.ui.screens.applyVolumeSlider
import com.zenlaren.audio.ui.screens.loadEqSlot
import com.zenlaren.audio.ui.screens.readEqSlot
import com.zenlaren.audio.ui.screens.saveEqSlot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeakerCardRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun eventsMapToCardStateForTheActiveSpeakerOnly() = runBlocking {
        // A remote device from the Robolectric adapter, whose address is then made the active one
        // so the collector accepts its events.
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        val active = mutableStateOf(device.address)
        // Ten zeroed bands, filled only by a custom EQ report.
        val gains = mutableStateListOf(*Array(10) { 0 })
        val eq = mutableIntStateOf(-1); val source = mutableIntStateOf(-1)
        val tws = mutableStateOf(false); val waiting = mutableStateOf(true)
        val color = mutableStateOf<IntArray?>(null); val bright = mutableIntStateOf(-1)
        val micL = mutableStateOf<Boolean?>(null); val micR = mutableStateOf<Boolean?>(null)
        // The arguments are positional. Besides the holders kept in named locals, three unnamed
        // states and a snackbar host are passed that no assert reads.
        val c = SpeakerEventCollector(
            device, gains, CoroutineScope(Dispatchers.Unconfined), SpeakerBleManager(context), active, eq, source,
            tws, waiting, mutableIntStateOf(-1), mutableStateOf(false), color, bright, mutableIntStateOf(-1),
            SnackbarHostState(), context, micL, micR
        )
        c.emit(TribitEvent.EqReport(254, (1..10).toList()))
        // A preset report follows the custom one, moving eq to 0 while the bands keep the values
        // 1..10 from the custom report.
        c.emit(TribitEvent.EqReport(0, List(10) { 5 }))
        assertEquals(0, eq.intValue)
        assertEquals((1..10).toList(), gains.toList()) // only custom EQ (254) carries the bands
        c.emit(TribitEvent.TwsReport(false))
        // waiting started true and a false report does not clear it.
        assertEquals(true, waiting.value) // a disconnect leaves waiting as it was
        c.emit(TribitEvent.TwsReport(true))
        // A linked report sets tws and clears waiting in the same step.
        assertEquals(true to false, tws.value to waiting.value)
        c.emit(TribitEvent.LightColorBrightness(0, 1, 2, 3, 40))
        // A red value of 300 is past the 0..255 range, so the colour keeps the first report's 1,
        // 2, 3 while brightness goes from 40 to 60.
        c.emit(TribitEvent.LightColorBrightness(0, 300, 2, 3, 60))
        assertArrayEquals(intArrayOf(1, 2, 3), color.value) // out of range colour dropped...
        assertEquals(60, bright.intValue) // ...but its brightness kept
        c.emit(TribitEvent.MicLink(1, true))
        // Of these two reports only the first changes a mic: id 1 sets the left, and id 3 leaves
        // the right mic null, as asserted below.
        c.emit(TribitEvent.MicLink(3, false))
        assertEquals(true, micL.value)
        assertNull(micR.value) // unknown until its first report
        // With another address active the collector ignores this device, so the mode report leaves
        // source at -1.
        active.value = "other"
        c.emit(TribitEvent.ModeReport(2))
        assertEquals(-1, source.intValue)
    }

    @Test
    fun volumeIsThePointerOverTheTrackAsPercent() {
        // A track 200 wide: x 50 is 50/200 = 25%, while -10 and 260 fall off the ends and are
        // clamped to 0 and 100.
        val track = mutableStateOf(200f)
        val got = mutableListOf<Float>()
        for (x in listOf(50f, -10f, 260f)) applyVolumeSlider({ got += it }, track, x)
        assertEquals(listOf(25f, 0f, 100f), got)
    }

    @Test
    fun eqSlotSavesAndLoads() {
        val prefs = context.getSharedPreferences("t", Context.MODE_PRIVATE)
        // An unsaved key reads as null.
        assertNull(readEqSlot(prefs, "speaker_eq_custom1"))
        saveEqSlot(prefs, "speaker_eq_custom1", listOf(-9, 0, 9, 1, 2, 3, 4, 5, 6, -1))
        val slot = readEqSlot(prefs, "speaker_eq_custom1")
        val bands = MutableList(10) { 0 }
        var applied = 0
        // The first lambda sets one band by index and the second is called once when the values
        // are applied. A null slot triggers neither.
        loadEqSlot({ i, v -> bands[i] = v }, { applied++ }, null)
        assertEquals(0, applied) // an empty slot changes nothing
        loadEqSlot({ i, v -> bands[i] = v }, { applied++ }, slot)
        // All ten saved values, negatives included, come back in order, and apply ran exactly
        // once.
        assertEquals(listOf(-9, 0, 9, 1, 2, 3, 4, 5, 6, -1) to 1, bands to applied)
    }
}
