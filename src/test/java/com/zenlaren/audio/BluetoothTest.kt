package com.zenlaren.audio

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenlaren.audio.ble.BleDevice
import com.zenlaren.audio.ble.ProtocolMode
import com.zenlaren.audio.ble.SpeakerBleManager
import com.zenlaren.audio.ble.SpeakerState
import com.zenlaren.audio.ble.TribitEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.speaker.SpeakerStandIn
import stubs.speaker.advertisePlainDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /**
     * A getter, not a stored value: every read makes a fresh manager with nothing connected.
     */
    private val manager get() = SpeakerBleManager(ApplicationProvider.getApplicationContext())

    private fun connected(speaker: SpeakerStandIn) = manager.also {
        it.connect(BleDevice(speaker.name, speaker.address, speaker.rssi, true))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun commandIsOneFrameAndItsReplyBecomesAnEvent() {
        val speaker = SpeakerStandIn().install()
        val m = connected(speaker)
        assertEquals(ProtocolMode.TRIBIT, m.protocolMode.value)
        // The battery query on connect came back as a notification, into the Connected state.
        assertEquals(80, (m.state.value as SpeakerState.Connected).battery)
        val events = mutableListOf<TribitEvent>()
        // With the Unconfined dispatcher the collector runs at once on this thread, so each
        // emitted event is in the list as soon as the reply is handled.
        CoroutineScope(Dispatchers.Unconfined).launch { m.events.collect { events += it } }
        assertEquals(true, m.setSpeakerVolume(20))
        shadowOf(Looper.getMainLooper()).idle()
        // 08 EE 00 00 00 01 | cmd 88 | len 01 00 | 14 | sum of the bytes before, mod 256
        assertArrayEquals(bytes(0x08, 0xEE, 0, 0, 0, 0x01, 0x88, 0x01, 0, 0x14, 0x94), speaker.received.last())
        assertEquals(listOf(TribitEvent.VolumeReport(20)), events)
        // Several commands at once go out one after another, each answered.
        m.requestLightState()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0x15, 0x22, 0x24), speaker.receivedCommands().takeLast(3))
        // One volume report plus one event for each of the three light replies.
        assertEquals(4, events.size)
    }

    @Test
    fun protocolFollowsTheServiceAndCommandsNeedOne() {
        // A fresh manager with nothing connected returns false rather than sending anything.
        assertFalse(manager.setSpeakerVolume(10)) // nothing connected
        val legacy = SpeakerStandIn(name = "Flip04 Old", address = "00:11:22:33:44:66", legacy = true).install()
        val m = connected(legacy)
        assertEquals(ProtocolMode.LEGACY_FFE0, m.protocolMode.value)
        assertEquals(true, m.setVolume(50))
        // single() also shows that connecting to the old protocol sent no frames of its own.
        assertArrayEquals(bytes(0xAA, 0x55, 0x03, 0x05, 50, 0x39), legacy.received.single())
        assertFalse(m.powerOffSpeaker()) // a Tribit-only command is refused on FFE0
    }

    @Test
    fun scanPutsSpeakersFirstThenStrongestAndBondedByName() {
        SpeakerStandIn(name = "Flip04 B", address = "00:11:22:33:44:02", rssi = -75).install()
        SpeakerStandIn(name = "Flip03 A", address = "00:11:22:33:44:01", rssi = -60).install()
        advertisePlainDevice("Headset", "00:11:22:33:44:03", rssi = -40)
        val m = manager
        // Unconfined runs the scan up to its first suspension inside launch, so the Scanning state
        // already lists the advertisers on the next line.
        val scan = CoroutineScope(Dispatchers.Unconfined).launch { m.scanForFlips(60_000L) }
        val found = (m.state.value as SpeakerState.Scanning).devices
        // Flip03 A at -60 comes before Flip04 B at -75, and both come before Headset even though
        // Headset is the strongest at -40.
        assertEquals(listOf("Flip03 A", "Flip04 B", "Headset"), found.map { it.name })
        scan.cancel()
        // Cancelling the coroutine that runs the scan also clears the manager's scanning flag.
        assertFalse(m.scanning.value)
        m.refreshBondedFlips()
        assertEquals(listOf("Flip03 A", "Flip04 B"), m.bondedFlips.value.map { it.name })
    }
}
