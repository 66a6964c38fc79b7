// Stands in for a real Bluetooth speaker of the app's kind (a "Flip03 …"), behind Robolectric's
// Bluetooth shadows: a bonded device, seen in LE scans with an RSSI, whose GATT offers the Tribit
// service (2000, write 2002, notify 2003 with its CCCD) or, with legacy = true, the FFE0 service.
// Each command frame written to 2002 that it understands is answered, as a notification on 2003,
// with a reply frame (09 FF 00 00 01 01 cmd lenLo lenHi data… checksum) built here, not by the
// app's TribitProtocol. A setter is answered with the report of the state it changed (play →
// 08 play state, set volume → 09 volume, TWS pair → 0D, colour / brightness / light reset → 22,
// rhythm → 24, sleep / auto-off → 11), anything else echoes its own command id with the new state.
// A legacy (FFE0) speaker only records what it gets and never answers.
//
// Usage in a Robolectric test (before launching MainActivity, so the app's manager sees it):
//   val speaker = SpeakerStandIn().install()          // bonded, advertised, A2DP connected
//   SpeakerStandIn(name = "Flip04 B", address = "…").install(bonded = false)   // only in scans
//   advertisePlainDevice("Headset", "AA:BB:CC:DD:EE:02", rssi = -40)           // a non-speaker
//   speaker.linkDelayMs = 1000  // the GATT link comes up 1 s (main looper time) after connectGatt
// Then read what it received and its state:
//   speaker.received            // every byte array written to its write characteristic, in order
//   speaker.receivedCommands()  // the command ids of those frames
//   speaker.volume, speaker.eqMode, speaker.playing, speaker.tws, speaker.lightMode, … (below)
//   speaker.device.bondState    // BOND_NONE after the app removed the bond
//   speaker.notify(frame)       // push an unsolicited notification (e.g. speaker.frame(0x02, 50))
package stubs.speaker

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

fun bluetoothAdapter(): BluetoothAdapter =
    ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSystemService(BluetoothManager::class.java)!!.adapter
        .also { shadowOf(it).setEnabled(true); shadowOf(it).setState(BluetoothAdapter.STATE_ON) }

/** Adds a plain (not bonded, no GATT) device to the LE scan results. */
fun advertisePlainDevice(name: String, address: String, rssi: Int): BluetoothDevice {
    val adapter = bluetoothAdapter()
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(adapter.bluetoothLeScanner)
        .addScanResult(ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()))
    return device
}

/** The adapter's bonded set: every installed device whose bond state is still BONDED. */
private class BondedView(val all: List<BluetoothDevice>) : AbstractSet<BluetoothDevice>() {
    private fun live() = all.filter { it.bondState == BluetoothDevice.BOND_BONDED }
    override val size get() = live().size
    override fun iterator() = live().iterator()
}

class SpeakerStandIn(
    val name: String = "Flip03 Stand-in",
    val address: String = "00:11:22:33:44:55",
    val rssi: Int = -60,
    val legacy: Boolean = false,
) {
    // --- state it keeps (tests may set them before connecting) ---
    var battery = 80
    var charging = false
    var volume = 16            // 0..32
    var eqMode = 0x00          // 0xFE = custom
    var eqGains = IntArray(10)
    var sourceMode = 0
    var tws = false
    var playing = false
    var lightMode = 1
    var color = intArrayOf(255, 0, 0)
    var brightness = 80
    var rhythmMode = 0
    var rhythmFreq = 1
    val micVolume = intArrayOf(0, 10, 10) // index 1 = left, 2 = right
    val micLinked = booleanArrayOf(false, true, false)
    val micEq = mutableMapOf<Int, Int>() // band → gain
    var micReverb = 0
    var micMuted = false
    var sleepMinutes = 30
    var autoOff = true
    var promptTone = true
    var poweredOff = false
    var pairedListCleared = false
    var factoryResets = 0

    var linkDelayMs = 0L       // how long after connectGatt the link comes up (main looper time)

    val received = mutableListOf<ByteArray>()
    fun receivedCommands(): List<Int> = received.map { it[6].toInt() and 0xFF }

    lateinit var device: BluetoothDevice
    var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var notifying = false
    private val main = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(
        uuid(if (legacy) "ffe0" else "2000"), BluetoothGattService.SERVICE_TYPE_PRIMARY
    )
    private val writeChar = BluetoothGattCharacteristic(
        uuid(if (legacy) "ffe1" else "2002"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val notifyChar = BluetoothGattCharacteristic(
        uuid("2003"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
    ).apply {
        addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    init {
        service.addCharacteristic(writeChar)
        if (!legacy) service.addCharacteristic(notifyChar)
    }

    /** Makes the speaker known to the adapter: bonded (or not), in LE scans, A2DP connected. */
    fun install(bonded: Boolean = true, advertised: Boolean = true): SpeakerStandIn {
        val adapter = bluetoothAdapter()
        device = adapter.getRemoteDevice(address)
        val sd = shadowOf(device)
        sd.setName(name)
        sd.setType(BluetoothDevice.DEVICE_TYPE_DUAL)
        sd.setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        // In pairing mode: createBond() bonds it, removeBond() unbonds it (once; call install again
        // to make it pairable after that).
        sd.setCreatedBond(true)
        sd.setGattConnectionInterceptor { g -> onNewGatt(g) }
        val sa = shadowOf(adapter)
        val before = (ReflectionHelpers.getField<Any?>(sa, "bondedDevices") as? BondedView)?.all.orEmpty()
        sa.setBondedDevices(BondedView(before.filter { it.address != address } + device))
        if (advertised) {
            shadowOf(adapter.bluetoothLeScanner)
                .addScanResult(ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()))
        }
        val proxies = ReflectionHelpers.getField<Map<Int, BluetoothProfile>>(sa, "profileProxies")
        val a2dp = proxies[BluetoothProfile.A2DP] as? BluetoothA2dp
            ?: Shadow.newInstanceOf(BluetoothA2dp::class.java).also { sa.setProfileProxy(BluetoothProfile.A2DP, it) }
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED)
        return this
    }

    private fun onNewGatt(g: BluetoothGatt) {
        gatt = g
        notifying = false
        val sg = shadowOf(g)
        sg.addDiscoverableService(service)
        sg.allowCharacteristicNotification(notifyChar)
        app = sg.gattCallback
        sg.setGattCallback(Link())
        // The link comes up a moment after connectGatt, as on a real radio.
        main.postDelayed({ sg.notifyConnection(address) }, linkDelayMs)
    }

    /** Sends a notification frame on 2003 (only once the app enabled notifications). */
    fun notify(frame: ByteArray) {
        val g = gatt ?: return
        if (notifying) main.post { app?.onCharacteristicChanged(g, notifyChar, frame) }
    }

    /** A reply frame: 09 FF 00 00 <status 01> 01 <cmd> <len lo> <len hi> <data> <sum mod 256>. */
    fun frame(cmd: Int, vararg data: Int): ByteArray {
        val head = intArrayOf(0x09, 0xFF, 0x00, 0x00, 0x01, 0x01, cmd, data.size and 0xFF, data.size shr 8)
        val body = head + data
        return (body + (body.sum() and 0xFF)).map { it.toByte() }.toByteArray()
    }

    private inner class Link : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app!!.onConnectionStateChange(g, status, newState)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app!!.onServicesDiscovered(g, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.characteristic.uuid == notifyChar.uuid) {
                notifying = d.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            }
            app!!.onDescriptorWrite(g, d, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = shadowOf(g).latestWrittenBytes.copyOf()
            app!!.onCharacteristicWrite(g, c, status)
            if (c.uuid != writeChar.uuid) return
            received += bytes
            if (!legacy) answer(bytes).forEach { notify(it) }
        }
    }

    private fun answer(f: ByteArray): List<ByteArray> {
        val u = f.map { it.toInt() and 0xFF }
        if (u.size < 10 || u[0] != 0x08 || u[1] != 0xEE) return emptyList()
        if (u.dropLast(1).sum() and 0xFF != u.last()) return emptyList()
        val cmd = u[6]
        val len = u[7] or (u[8] shl 8)
        val p = u.subList(9, 9 + len)
        fun b(on: Boolean) = if (on) 1 else 0
        val sleepReport = { frame(0x11, sleepMinutes and 0xFF, sleepMinutes shr 8, b(autoOff)) }
        val colorReport = { frame(0x22, color[0], color[1], color[2], lightMode, brightness) }
        val eqReport = { c: Int -> if (eqMode == 0xFE) frame(c, eqMode, *eqGains.map { it and 0xFF }.toIntArray()) else frame(c, eqMode) }
        return listOf(when (cmd) {
            0x01 -> { poweredOff = true; frame(0x01) }
            0x02 -> frame(0x02, battery)
            0x05 -> eqReport(0x05)
            0x06 -> frame(0x06, 0x01, 0x0A)
            0x08 -> frame(0x08, b(playing))
            0x09 -> frame(0x09, volume)
            0x0B -> { sleepMinutes = p[0] or (p.getOrElse(1) { 0 } shl 8); sleepReport() }
            0x0D -> frame(0x0D, b(tws))
            0x0E -> { if (p.isNotEmpty()) sourceMode = p[0]; frame(0x0E, sourceMode) }
            0x11 -> sleepReport()
            0x14 -> { if (p.isNotEmpty()) lightMode = p[0]; frame(0x14, lightMode) }
            0x15 -> frame(0x15, lightMode)
            0x16 -> frame(0x16)
            0x17 -> { pairedListCleared = true; frame(0x17) }
            0x18 -> { tws = p[0] != 0; frame(0x0D, b(tws)) }
            0x20 -> frame(0x20, b(charging))
            0x21 -> { color = intArrayOf(p[1], p[2], p[3]); colorReport() }
            0x22 -> colorReport()
            0x23 -> { rhythmMode = p[0]; rhythmFreq = p[1]; frame(0x24, rhythmMode, rhythmFreq) }
            0x24 -> frame(0x24, rhythmMode, rhythmFreq)
            0x25 -> { brightness = p[1]; colorReport() }
            0x26 -> { lightMode = 1; color = intArrayOf(255, 0, 0); brightness = 80; colorReport() }
            0x7C -> { factoryResets++; volume = 16; eqMode = 0; frame(0x7C) }
            0x82 -> {
                eqMode = p[0]
                if (eqMode == 0xFE && p.size >= 11) eqGains = IntArray(10) { p[1 + it].toByte().toInt() }
                eqReport(0x82)
            }
            0x87 -> { playing = if (p[0] == 0x00) !playing else true; frame(0x08, b(playing)) }
            0x88 -> { volume = p[0]; frame(0x09, volume) }
            0x8C -> { autoOff = p[0] != 0; sleepReport() }
            0x90 -> { promptTone = p[0] != 0; frame(0x90, b(promptTone)) }
            0xA0 -> { micVolume[p[0]] = p[1]; frame(0xA0, p[0], p[1]) }
            0xA1 -> { micEq[p[0]] = p[1]; frame(0xA1, p[0], p[1]) }
            0xA2 -> { micReverb = p[0]; frame(0xA2, micReverb) }
            0xA3 -> { micMuted = p[0] != 0; frame(0xA3, b(micMuted)) }
            0xA4 -> return listOf(frame(0xA4, 1, b(micLinked[1])), frame(0xA4, 2, b(micLinked[2])))
            else -> return emptyList()
        })
    }
}
