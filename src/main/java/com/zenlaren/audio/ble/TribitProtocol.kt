/*
 * Encodes host commands into checksummed byte frames and decodes device frames into TribitEvent
 * values. buildFrame lays out the header, model byte, command id, little-endian payload length,
 * payload and a trailing byte sum. parseFrame checks the header, the checksum and the declared
 * length, slices out the payload and passes it to decode. decode maps each command id to an event
 * type and falls back to -1 or false when payload bytes are missing. The constants give the GATT
 * UUIDs, command ids and parameter values that callers put into frames.
 */
package com.zenlaren.audio.ble

import java.util.UUID

/**
 * Протокол BLE для колонок Tribit с подсветкой.
 *
 * Кадр:
 *   Приём (устройство → хост): [0]=0x09 [1]=0xFF [4]=status(01 = ок) [6]=команда
 *                               [7]=len_lo [8]=len_hi [9..]=данные [последний]=mod256(сумма байт 0..n-1)
 *   Отправка (хост → устройство):   тот же формат, заголовок 0x08 0xEE 00 00 00 <model:1>.
 */
object TribitProtocol {

    /**
     * The service and the two characteristics are in the 16-bit Bluetooth base-UUID form, and they
     * must match what the device exposes.
     */
    val serviceUuid: UUID = UUID.fromString("00002000-0000-1000-8000-00805f9b34fb")
    val writeCharUuid: UUID = UUID.fromString("00002002-0000-1000-8000-00805f9b34fb")
    val notifyCharUuid: UUID = UUID.fromString("00002003-0000-1000-8000-00805f9b34fb")

    const val MODEL_ID = 0x01        // внутренний id линейки колонок
    const val HEADER_TX = 0x08       // хост → девайс
    const val SYNC_TX = 0xEE
    const val HEADER_RX = 0x09       // девайс → хост
    const val SYNC_RX = 0xFF

    /** Составить исходящий пакет. len пишется little-endian. */
    fun buildFrame(cmdId: Int, params: ByteArray = ByteArray(0)): ByteArray {
        // There are nine header bytes, then the payload, then one checksum byte, so an empty
        // payload gives a 10-byte frame.
        val out = ByteArray(10 + params.size)
        out[0] = HEADER_TX.toByte()
        out[1] = SYNC_TX.toByte()
        out[2] = 0x00
        out[3] = 0x00
        out[4] = 0x00
        out[5] = MODEL_ID.toByte()
        out[6] = cmdId.toByte()
        // The length field is only two bytes wide, so a payload above 65535 bytes would have its
        // length silently truncated here.
        out[7] = (params.size and 0xFF).toByte()
        out[8] = ((params.size shr 8) and 0xFF).toByte()
        params.copyInto(out, 9)
        // For example, buildFrame(0x88, [0x10]) sums 08+EE+01+88+01+10 = 400, and 400 and 0xFF
        // gives a checksum of 0x90.
        out[out.size - 1] = checksum(out, out.size - 1)
        return out
    }

    /**
     * Sums bytes 0 until end as unsigned values and keeps the low 8 bits, so overflow wraps modulo
     * 256; an end of 0 gives 0.
     */
    fun checksum(bytes: ByteArray, end: Int = bytes.size): Byte {
        var sum = 0
        for (i in 0 until end) sum += bytes[i].toInt() and 0xFF
        return (sum and 0xFF).toByte()
    }

    /** Разобрать входящий кадр; null если это не валидный пакет. */
    fun parseFrame(frame: ByteArray): TribitEvent? {
        // Ten bytes is the smallest possible frame: a full header plus the checksum, with no
        // payload.
        if (frame.size < 10) return null
        if (frame[0] != HEADER_RX.toByte() || frame[1] != SYNC_RX.toByte()) return null
        // The checksum covers every byte before the last one, including any bytes past the
        // declared payload.
        if (frame[frame.size - 1] != checksum(frame, frame.size - 1)) return null
        val cmd = frame[6].toInt() and 0xFF
        val ok = (frame[4].toInt() and 0xFF) == 1
        // The length is read little-endian in the same way buildFrame writes it; for example,
        // bytes 0x2C 0x01 give 300.
        val len = (frame[7].toInt() and 0xFF) or ((frame[8].toInt() and 0xFF) shl 8)
        // Rejects a frame whose declared payload plus checksum would run past its end. Longer
        // frames pass, and bytes after the payload are left out of data.
        if (frame.size < 9 + len + 1) return null
        val data = frame.copyOfRange(9, 9 + len)
        return decode(cmd, ok, data)
    }

    /**
     * The status flag is only used by PowerOff and Generic; other events are built from the
     * payload alone.
     */
    private fun decode(cmd: Int, ok: Boolean, d: ByteArray): TribitEvent = when (cmd) {
        // When the payload is empty, the one-byte reports fall back to -1, or to false for boolean
        // fields.
        CMD_MODE_REPORT -> TribitEvent.ModeReport(d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1)
        CMD_TWS_REPORT -> TribitEvent.TwsReport((d.getOrNull(0)?.toInt()?.and(0xFF) ?: 0) != 0)
        CMD_VOLUME_REPORT -> TribitEvent.VolumeReport(d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1)
        // A reply to CMD_SET_EQ is decoded the same way as a report.
        CMD_EQ_REPORT, CMD_SET_EQ -> {
            // Only the EQ_CUSTOM type with at least 11 payload bytes carries band values; every
            // other case gives an empty list.
            val type = d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1
            // пользовательский эквалайзер: 10 полос в байтах 1..10
            val eq = if (type == EQ_CUSTOM && d.size >= 11) (1..10).map { d[it].toInt() } else emptyList()
            TribitEvent.EqReport(type, eq)
        }
        // Renders the raw payload as uppercase hex with no separators; for example, bytes 01 02 0A
        // become "01020A".
        CMD_FW_VERSION -> TribitEvent.Firmware(d.joinToString("") { "%02X".format(it) })
        CMD_PLAY_STATE -> TribitEvent.PlayState((d.getOrNull(0)?.toInt()?.and(0xFF) ?: 0) != 0)
        CMD_SLEEP_AUTO_OFF -> {
            // The first two bytes form a little-endian 16-bit value; for example, 0x2C 0x01 gives
            // 300. With fewer bytes the value is -1.
            val time = if (d.size >= 2) ((d[1].toInt() and 0xFF) shl 8) or (d[0].toInt() and 0xFF) else -1
            // The enabled flag is false both when the third byte is zero and when the payload is
            // shorter than three bytes.
            val enabled = d.size >= 3 && d[2] != 0.toByte()
            TribitEvent.SleepAutoOff(time, enabled)
        }
        CMD_BATTERY -> TribitEvent.Battery(d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1)
        CMD_CHARGE_STATUS -> TribitEvent.ChargeStatus(d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1)
        CMD_LIGHT_EFFECT, CMD_LIGHT_MODE_QUERY -> TribitEvent.LightState(d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1)
        // A full reply needs five bytes, in the order red, green, blue, mode and brightness.
        CMD_COLOR_QUERY -> if (d.size >= 5) {
            TribitEvent.LightColorBrightness(
                r = d[0].toInt() and 0xFF,
                g = d[1].toInt() and 0xFF,
                b = d[2].toInt() and 0xFF,
                mode = d[3].toInt() and 0xFF,
                brightness = d[4].toInt() and 0xFF
            )
        } else {
            // A short payload keeps at most the first byte as red and marks the other fields as
            // -1.
            TribitEvent.LightColorBrightness(
                r = d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1,
                g = -1,
                b = -1,
                mode = -1,
                brightness = -1
            )
        }
        CMD_RHYTHM_QUERY -> TribitEvent.LightRhythm(
            mode = d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1,
            freq = d.getOrNull(1)?.toInt()?.and(0xFF) ?: -1
        )
        CMD_MIC_LINK -> TribitEvent.MicLink(
            d.getOrNull(0)?.toInt()?.and(0xFF) ?: -1,
            d.size >= 2 && d[1] != 0.toByte()
        )
        // The power-off reply carries only the status flag, and any payload is ignored.
        CMD_POWER_OFF -> TribitEvent.PowerOff(ok)
        else -> TribitEvent.Generic(cmd, ok, d)
    }

    // --- команды ---
    const val CMD_POWER_OFF = 0x01
    const val CMD_BATTERY = 0x02
    const val CMD_EQ_REPORT = 0x05
    const val CMD_FW_VERSION = 0x06
    const val CMD_PLAY_STATE = 0x08
    const val CMD_VOLUME_REPORT = 0x09
    const val CMD_MODE_REPORT = 0x0E
    const val CMD_SLEEP_TIME = 0x0B
    const val CMD_TWS_REPORT = 0x0D
    const val CMD_LIGHT_EFFECT = 0x14
    const val CMD_LIGHT_MODE_QUERY = 0x15
    const val CMD_PHONE_DISCONNECT = 0x16
    const val CMD_TWS_PAIR = 0x18
    const val CMD_CHARGE_STATUS = 0x20
    const val CMD_DELETE_DEVICE = 0x17
    const val CMD_COLOR_QUERY = 0x22
    const val CMD_CUSTOM_COLOR = 0x21
    const val CMD_RHYTHM = 0x23
    const val CMD_RHYTHM_QUERY = 0x24
    const val CMD_LIGHT_RESET = 0x26
    const val CMD_BRIGHTNESS = 0x25
    const val CMD_AUTO_POWER_OFF = 0x8C
    const val CMD_SLEEP_AUTO_OFF = 0x11
    const val CMD_PROMPT_TONE_A = 0x90
    const val CMD_PROMPT_TONE_B = 0x91
    const val CMD_MIC_VOLUME = 0xA0
    const val CMD_MIC_EQ = 0xA1
    const val CMD_MIC_REVERB = 0xA2
    const val CMD_MIC_MUTE = 0xA3
    const val CMD_MIC_LINK = 0xA4
    const val CMD_FACTORY_RESET = 0x7C

    const val CMD_PLAY_CONTROL = 0x87
    const val CMD_SET_VOLUME = 0x88
    /**
     * CMD_SET_EQ is also decoded as an EqReport, the same as CMD_EQ_REPORT.
     */
    const val CMD_SET_EQ = 0x82

    // --- управление воспроизведением (0x87) ---
    const val PLAY_PAUSE = 0x00
    const val PLAY_PREVIOUS = 0x01
    const val PLAY_NEXT = 0x02

    // --- пресеты/режимы эквалайзера ---
    const val EQ_POP = 0x00
    const val EQ_XBASS = 0x01
    const val EQ_OUTDOOR = 0x02
    const val EQ_FULLBAND = 0x03
    const val EQ_JAZZ = 0x04
    const val EQ_SLOW = 0x05
    /**
     * This is the only EQ type that decode expands into band values.
     */
    const val EQ_CUSTOM = 0xFE

    // --- значения микрофона ---
    const val MIC_EQ_STANDARD = 0x00
    const val MIC_EQ_SING = 0x01
    const val MIC_EQ_LIVE = 0x02
    const val MIC_REVERB_OFF = 0x00
    const val MIC_REVERB_SMALL = 0x01
    const val MIC_REVERB_MEDIUM = 0x02
    const val MIC_REVERB_LARGE = 0x03
    const val MIC_LEFT = 0x01
    const val MIC_RIGHT = 0x02

    // --- значения подсветки ---
    const val LIGHT_OFF = 0x00
    const val LIGHT_MODE_1 = 0x01
    const val LIGHT_MODE_2 = 0x02
    const val LIGHT_MODE_3 = 0x03
}
