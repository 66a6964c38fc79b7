/*
 * Keeps the app's Bluetooth side of the speakers: the bonded speakers, timed LE scans, one GATT
 * control link and the A2DP audio link, all published as flows the screens collect. A connect runs
 * through the GATT callback in order: link up, service discovery, then a choice between the Tribit
 * service and the legacy one. A Tribit link counts as connected only once the notification
 * descriptor write comes back, and then the report queries go out. Every command goes through send
 * or write into a queue that writeNext drains one GATT write at a time, restarted by
 * onCharacteristicWrite; closeGatt resets the link, write characteristic, protocol mode and queue
 * together, so nothing queued for one link reaches the next.
 */
package com.zenlaren.audio.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import com.zenlaren.audio.R
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One GATT link at a time, to the speaker under control (activeAddress). Device names and the
 * Bluetooth calls below need the permissions DeviceListScreen asks for.
 */
@SuppressLint("MissingPermission")
class SpeakerBleManager(context: Context) {
    /**
     * The application context keeps this long-lived manager from holding on to whatever Activity
     * context was passed in.
     */
    private val context = context.applicationContext
    /**
     * Null on a device without Bluetooth; every use goes through ?. and then either reports
     * speaker_bt_disabled or does nothing.
     */
    private val adapter: BluetoothAdapter? = context.getSystemService(BluetoothManager::class.java)?.adapter

    private val bondedState = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    private val audioOffState = MutableStateFlow<Set<String>>(emptySet())
    private val speakerState = MutableStateFlow<SpeakerState>(SpeakerState.Idle)
    private val eventFlow = MutableSharedFlow<TribitEvent>(extraBufferCapacity = 64)
    /**
     * The empty string means no speaker is under control; remoteDevice turns it into null, which
     * ScanScreen uses to add no extra card.
     */
    private val activeState = MutableStateFlow("")
    /**
     * Also null while a link is up but discovery found neither speaker service; write refuses
     * every frame then.
     */
    private val modeState = MutableStateFlow<ProtocolMode?>(null)
    private val scanningState = MutableStateFlow(false)

    /** Bonded speakers from the adapter, sorted with BondedDeviceNameComparator. */
    val bondedFlips: StateFlow<List<BluetoothDevice>> get() = bondedState
    /** Addresses whose audio (A2DP) link was switched off with setAudioEnabled(device, false). */
    val audioOffDevices: StateFlow<Set<String>> get() = audioOffState
    /** Scan / connection state of the speaker page. */
    val state: StateFlow<SpeakerState> get() = speakerState
    /** Parsed notifications (TribitProtocol.parseFrame) of the connected speaker. */
    val events: SharedFlow<TribitEvent> get() = eventFlow
    /** Address of the speaker under control ("" when none). */
    val activeAddress: StateFlow<String> get() = activeState
    /** Protocol of the connected speaker, null while no speaker protocol is connected. */
    val protocolMode: StateFlow<ProtocolMode?> get() = modeState
    /** True while an LE scan runs. */
    val scanning: StateFlow<Boolean> get() = scanningState

    // Devices seen by scans, by address; cleared only by clearBackgroundScanCache.
    private val found = LinkedHashMap<String, BleDevice>()
    /**
     * One ordering for every Scanning list, so the first list in scanForFlips and each updated
     * list from onScanResult sort the same way.
     */
    private val scanOrder = ThenRssiDescendingComparator(SpeakerFirstComparator())
    /**
     * The link whose callbacks are honoured: the connection, discovery and descriptor callbacks
     * return early for any other BluetoothGatt.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Kept when the link drops, so restoreBackgroundConnections can reconnect; only
     * disconnectSpeaker clears it, and connect replaces it.
     */
    private var target: BleDevice? = null
    /**
     * Set in onServicesDiscovered; while it is null, writeNext takes a frame off the queue without
     * starting a write.
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    // Android takes one GATT write at a time: the rest wait for onCharacteristicWrite.
    private val writes = ArrayDeque<ByteArray>()
    /**
     * True from the start of a GATT write until onCharacteristicWrite, a start that fails, or
     * closeGatt; read and written only under the writes lock.
     */
    private var writing = false
    /**
     * Filled by the profile proxy listener below; null before it answers and after the service
     * goes away.
     */
    private var a2dp: BluetoothA2dp? = null

    init {
        // getProfileProxy answers later through the listener, so setAudioEnabled calls made before
        // that find a2dp null.
        adapter?.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                // The cast holds because the listener is registered for A2DP only.
                a2dp = proxy as BluetoothA2dp
            }

            override fun onServiceDisconnected(profile: Int) {
                a2dp = null
            }
        }, BluetoothProfile.A2DP)
    }

    fun hasPermissions(): Boolean {
        // From Android 12 (S) the Bluetooth runtime permissions are checked; before it, LE
        // scanning needs fine location. Every listed permission must be granted.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun refreshBondedFlips() {
        // bondedDevices can be null when Bluetooth is off, and orEmpty then gives an empty list;
        // devices failing isLikelySpeaker are left out.
        bondedState.value = adapter?.bondedDevices.orEmpty()
            .filter { isLikelySpeaker(it, it.name) }
            .sortedWith(BondedDeviceNameComparator())
    }

    /**
     * Results come per advertisement; keying by address keeps one entry per device with its latest
     * name and RSSI.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val d = result.device
            // The name from the scan record comes first, then the device's cached name, then an
            // empty string.
            val name = result.scanRecord?.deviceName ?: d.name ?: ""
            found[d.address] = BleDevice(name, d.address, result.rssi, isLikelySpeaker(d, name))
            // Only while the flag is up: a result arriving after stopScan updates the map but not
            // the list on screen.
            if (scanningState.value) speakerState.value = SpeakerState.Scanning(found.values.sortedWith(scanOrder))
        }
    }

    /**
     * Runs until durationMs passes or the calling coroutine is cancelled; the finally stops the
     * scan in both cases. With Bluetooth off the scanner is null and the state turns Failed.
     */
    suspend fun scanForFlips(durationMs: Long) {
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            speakerState.value = SpeakerState.Failed(context.getString(R.string.speaker_bt_disabled))
            return
        }
        // The flag goes up first: a scanner may report results from within startScan.
        scanningState.value = true
        // The first list already holds devices from earlier scans, since found is not cleared
        // here.
        speakerState.value = SpeakerState.Scanning(found.values.sortedWith(scanOrder))
        scanner.startScan(scanCallback)
        try {
            delay(durationMs)
        } finally {
            stopScan()
        }
    }

    fun stopScan() {
        // This guard makes a second call, such as the finally after a manual stop, do nothing.
        if (!scanningState.value) return
        scanningState.value = false
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    fun clearBackgroundScanCache() {
        // The list already on screen is left as it is; only the next scan starts from an empty
        // map.
        found.clear()
    }

    /** Gives up a connection attempt that has not come up yet. */
    fun cancelReconnectProbes() {
        // Only a pending attempt is dropped; Connected, Failed and Idle stay as they are.
        if (speakerState.value == SpeakerState.Connecting) {
            closeGatt()
            speakerState.value = SpeakerState.Idle
        }
    }

    /** Reconnects the GATT of the speaker under control when its link is down. */
    fun restoreBackgroundConnections() {
        // Does nothing when a link exists, when nothing was connected yet, or when control has
        // moved to another address.
        val t = target ?: return
        if (gatt == null && activeState.value == t.address) connect(t)
    }

    /** GATT connect to a scanned device: Connecting, then Connected or Failed. */
    fun connect(device: BleDevice) {
        // Scanning stops and the old link and its queue close before the new target and active
        // address are set, so callbacks of the old link no longer match gatt.
        stopScan()
        closeGatt()
        target = device
        activeState.value = device.address
        val remote = adapter?.getRemoteDevice(device.address)
        if (remote == null) {
            speakerState.value = SpeakerState.Failed(context.getString(R.string.speaker_bt_disabled))
            return
        }
        speakerState.value = SpeakerState.Connecting
        // autoConnect false asks for a direct connection, and TRANSPORT_LE keeps a dual-mode
        // speaker on LE; the outcome arrives in onConnectionStateChange.
        gatt = remote.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnectSpeaker(device: BluetoothDevice) {
        // Control is cleared only when this device is the one under control; the bond is removed
        // in either case.
        if (activeState.value == device.address) {
            closeGatt()
            target = null
            activeState.value = ""
            speakerState.value = SpeakerState.Idle
        }
        // removeBond is hidden API; apps reach it by reflection.
        device.javaClass.getMethod("removeBond").invoke(device)
    }

    fun setAudioEnabled(device: BluetoothDevice, on: Boolean) {
        // connect / disconnect on the A2DP proxy are hidden API, reached by reflection.
        a2dp?.let { proxy ->
            runCatching {
                proxy.javaClass.getMethod(if (on) "connect" else "disconnect", BluetoothDevice::class.java)
                    .invoke(proxy, device)
            }
        }
        // Recorded whether or not the proxy existed or the call succeeded, since runCatching
        // swallows failures; adding an address already in the set, or removing one that is absent,
        // changes nothing.
        audioOffState.value = if (on) audioOffState.value - device.address else audioOffState.value + device.address
    }

    /** Moves control (activeAddress) to this bonded speaker and connects its GATT. */
    fun switchControl(device: BluetoothDevice) {
        // RSSI from the last scan that saw the device, else 0; the device is marked as a speaker
        // outright.
        val rssi = found[device.address]?.rssi ?: 0
        connect(BleDevice(device.name ?: "", device.address, rssi, true))
    }

    /** The adapter's device for an address, null for an address that is not one. */
    fun remoteDevice(address: String): BluetoothDevice? =
        if (BluetoothAdapter.checkBluetoothAddress(address)) adapter?.getRemoteDevice(address) else null

    // Commands: true when sent, false when no speaker protocol is connected.
    fun powerOffSpeaker(): Boolean = send(TribitProtocol.CMD_POWER_OFF)
    fun playControl(action: Int): Boolean = send(TribitProtocol.CMD_PLAY_CONTROL, action)

    /**
     * Goes through the system's media key routing, not GATT, so it works without any speaker
     * protocol; a down then an up event make one press.
     */
    fun sendMediaKey(keyCode: Int) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /**
     * A legacy speaker gets SpeakerProtocol's own frame; any other mode goes to send, which
     * refuses everything but Tribit.
     */
    fun setVolume(percent: Int): Boolean =
        if (modeState.value == ProtocolMode.LEGACY_FFE0) write(SpeakerProtocol.volumeCommand(percent))
        else send(TribitProtocol.CMD_SET_VOLUME, percent)

    fun setSpeakerVolume(level: Int): Boolean = send(TribitProtocol.CMD_SET_VOLUME, level)
    fun setSourceMode(mode: Int): Boolean = send(TribitProtocol.CMD_MODE_REPORT, mode)
    suspend fun setTwsPair(on: Boolean): Boolean = send(TribitProtocol.CMD_TWS_PAIR, if (on) 1 else 0)
    suspend fun connectTws(): Boolean = setTwsPair(true)
    suspend fun disconnectTws(): Boolean = setTwsPair(false)

    fun setTribitEq(mode: Int): Boolean =
        if (modeState.value == ProtocolMode.LEGACY_FFE0) write(SpeakerProtocol.eqCommand(mode))
        else send(TribitProtocol.CMD_SET_EQ, mode)

    /**
     * The frame carries EQ_CUSTOM and then each gain as one byte, so a gain of -3 goes out as
     * 0xFD.
     */
    fun setCustomEq(gains: List<Int>): Boolean = send(TribitProtocol.CMD_SET_EQ, TribitProtocol.EQ_CUSTOM, *gains.toIntArray())
    fun setLightEffect(effect: Int): Boolean = send(TribitProtocol.CMD_LIGHT_EFFECT, effect)
    fun setLightColor(index: Int, r: Int, g: Int, b: Int): Boolean = send(TribitProtocol.CMD_CUSTOM_COLOR, index, r, g, b)
    fun setLightBrightness(zone: Int, value: Int): Boolean = send(TribitProtocol.CMD_BRIGHTNESS, zone, value)
    fun setLightRhythm(id: Int, level: Int): Boolean = send(TribitProtocol.CMD_RHYTHM, id, level)
    fun resetLightParams(): Boolean = send(TribitProtocol.CMD_LIGHT_RESET)
    /**
     * && short-circuits: once one query returns false, the remaining ones are not sent.
     */
    fun requestLightState(): Boolean = queryLightMode() && queryLightColorBrightness() && queryLightRhythm()
    fun queryLightMode(): Boolean = send(TribitProtocol.CMD_LIGHT_MODE_QUERY)
    fun queryLightColorBrightness(): Boolean = send(TribitProtocol.CMD_COLOR_QUERY)
    fun queryLightRhythm(): Boolean = send(TribitProtocol.CMD_RHYTHM_QUERY)
    fun setMicVolume(mic: Int, level: Int): Boolean = send(TribitProtocol.CMD_MIC_VOLUME, mic, level)
    fun setMicEq(band: Int, gain: Int): Boolean = send(TribitProtocol.CMD_MIC_EQ, band, gain)
    fun setMicReverb(level: Int): Boolean = send(TribitProtocol.CMD_MIC_REVERB, level)
    fun setMicMute(mute: Boolean): Boolean = send(TribitProtocol.CMD_MIC_MUTE, if (mute) 1 else 0)
    // Minutes go little-endian in two bytes, as the speaker reports them (0x11).
    fun setSleepTime(minutes: Int): Boolean = send(TribitProtocol.CMD_SLEEP_TIME, minutes and 0xFF, (minutes shr 8) and 0xFF)
    fun setAutoPowerOff(on: Boolean): Boolean = send(TribitProtocol.CMD_AUTO_POWER_OFF, if (on) 1 else 0)
    fun setPromptTone(on: Boolean): Boolean = send(TribitProtocol.CMD_PROMPT_TONE_A, if (on) 1 else 0)
    fun factoryReset(): Boolean = send(TribitProtocol.CMD_FACTORY_RESET)
    fun deleteDevices(): Boolean = send(TribitProtocol.CMD_DELETE_DEVICE)

    /** A Tribit command frame; only a speaker on the Tribit protocol takes it. */
    private fun send(cmd: Int, vararg params: Int): Boolean {
        // Refuses on a legacy link, on a link without a protocol and with no link at all.
        if (modeState.value != ProtocolMode.TRIBIT) return false
        // Each Int becomes one byte that keeps its low 8 bits: 75 stays 75, 256 becomes 0 and -1
        // becomes 0xFF.
        return write(TribitProtocol.buildFrame(cmd, ByteArray(params.size) { params[it].toByte() }))
    }

    private fun write(frame: ByteArray): Boolean {
        // True means queued, not delivered: a GATT write that later fails does not change the
        // result.
        if (modeState.value == null) return false
        // Locked because callers and the GATT callback thread both touch the queue.
        synchronized(writes) { writes.addLast(frame) }
        writeNext()
        return true
    }

    private fun writeNext() {
        val frame = synchronized(writes) {
            // A frame is taken only when no write is in flight, and the flag is raised inside the
            // same lock, so two callers cannot both start a write.
            if (writing || writes.isEmpty()) null else writes.removeFirst().also { writing = true }
        } ?: return
        val g = gatt
        val c = writeChar
        // From Android 13 the value goes in as an argument and a status code comes back; before it
        // the value is set on the characteristic and a Boolean comes back. A missing link or
        // characteristic counts as not started.
        val started = g != null && c != null && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            c.value = frame
            @Suppress("DEPRECATION")
            g.writeCharacteristic(c)
        }
        // A frame whose write did not start has already left the queue; clearing the flag lets the
        // next write call or callback start the following frame.
        if (!started) {
            synchronized(writes) { writing = false }
        }
    }

    private fun closeGatt() {
        // After close, the old link sends no more callbacks, and the g != gatt checks drop any
        // that were already on their way.
        gatt?.close()
        gatt = null
        writeChar = null
        // With the mode null every command returns false until a new link is set up.
        modeState.value = null
        synchronized(writes) {
            // Frames queued for the old link are dropped here, so none of them reach the next
            // link.
            writes.clear()
            writing = false
        }
    }

    private fun onNotification(value: ByteArray) {
        // Frames that parseFrame rejects are skipped.
        val event = TribitProtocol.parseFrame(value) ?: return
        if (event is TribitEvent.Battery) {
            val s = speakerState.value
            // Copies the percent into the Connected state so the card shows it without collecting
            // events; in any other state only the event goes out.
            if (s is SpeakerState.Connected) speakerState.value = s.copy(battery = event.percent)
        }
        // tryEmit never suspends: with no collector the event is lost, and when 64 events sit
        // unread by a slow collector it returns false and drops this one.
        eventFlow.tryEmit(event)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks from a link that is already closed or replaced are ignored.
            if (g != gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Characteristics can be used only after discovery, whose result arrives in
                // onServicesDiscovered.
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Target and active address stay set, so restoreBackgroundConnections can bring
                // the link back.
                closeGatt()
                speakerState.value = SpeakerState.Failed(context.getString(R.string.speaker_disconnected))
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g != gatt) return
            // disconnectSpeaker clears target, so a discovery result arriving after it does
            // nothing.
            val device = target ?: return
            val tribit = g.getService(TribitProtocol.serviceUuid)
            val legacy = g.getService(SpeakerProtocol.serviceUuid)
            // Tribit is checked first, so a speaker exposing both services is driven over Tribit.
            when {
                tribit != null -> {
                    writeChar = tribit.getCharacteristic(TribitProtocol.writeCharUuid)
                    val notify = tribit.getCharacteristic(TribitProtocol.notifyCharUuid)
                    // Enables notifications on the phone's side; the CCCD write below switches
                    // them on at the speaker, and both are needed for notifications to arrive.
                    g.setCharacteristicNotification(notify, true)
                    val cccd = notify.getDescriptor(CCCD)
                    // The protocol counts as connected once the speaker confirms notifications.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    } else {
                        @Suppress("DEPRECATION")
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        g.writeDescriptor(cccd)
                    }
                }
                legacy != null -> {
                    writeChar = legacy.getCharacteristic(SpeakerProtocol.writeCharUuid)
                    // Legacy needs no descriptor write, so it counts as connected at once;
                    // Tribit-only commands still return false.
                    modeState.value = ProtocolMode.LEGACY_FFE0
                    speakerState.value = SpeakerState.Connected(device, null)
                }
                // Linked, but without a speaker protocol: commands are refused.
                else -> speakerState.value = SpeakerState.Connected(device, null)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only a CCCD write on the current link moves the protocol to Tribit.
            if (g != gatt || descriptor.uuid != CCCD) return
            // The reports are asked for only after the mode is Tribit, because send refuses
            // anything else.
            modeState.value = ProtocolMode.TRIBIT
            speakerState.value = SpeakerState.Connected(target ?: return, null)
            // Asks for the state the card shows: battery, source, volume, EQ, play state, TWS and mics.
            listOf(
                TribitProtocol.CMD_BATTERY, TribitProtocol.CMD_MODE_REPORT, TribitProtocol.CMD_VOLUME_REPORT,
                TribitProtocol.CMD_EQ_REPORT, TribitProtocol.CMD_PLAY_STATE, TribitProtocol.CMD_TWS_REPORT,
                TribitProtocol.CMD_MIC_LINK,
            ).forEach { send(it) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Any completion, whatever its status, frees the slot and starts the next queued
            // frame.
            synchronized(writes) { writing = false }
            writeNext()
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // From Android 13 the value comes in as an argument; only the Tribit notify
            // characteristic is parsed.
            if (c.uuid == TribitProtocol.notifyCharUuid) onNotification(value)
        }

        // Before Android 13 notifications come here, with the value on the characteristic.
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (c.uuid == TribitProtocol.notifyCharUuid) onNotification(c.value)
        }
    }

    companion object {
        /**
         * The standard Client Characteristic Configuration Descriptor, written to switch
         * notifications on.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Names of the app's speaker lines, or a device that says it is audio / video. */
        private fun isLikelySpeaker(device: BluetoothDevice, name: String?): Boolean =
            listOf("flip", "ultra").any { name?.contains(it, ignoreCase = true) == true } ||
                device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
    }
}
