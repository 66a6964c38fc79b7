/*
 * Builds six-byte speaker command frames: four fixed bytes, one value byte, then a checksum over
 * those five.
 */
package com.zenlaren.audio.ble

object SpeakerProtocol {
    val serviceUuid: java.util.UUID = java.util.UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    val writeCharUuid: java.util.UUID = java.util.UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

    val eqModes: List<String> = listOf("standard", "rock", "pop", "classical", "jazz", "bass")

    fun eqCommand(modeIndex: Int): ByteArray {
        val base = byteArrayOf(0xAA.toByte(), 0x55.toByte(), 0x03, 0x04, modeIndex.toByte())
        return base + checksum(base)
    }

    fun volumeCommand(levelPercent: Int): ByteArray {
        // Out-of-range levels are pinned, so 150 sends 100 and -5 sends 0.
        val clamped = levelPercent.coerceIn(0, 100)
        val base = byteArrayOf(0xAA.toByte(), 0x55.toByte(), 0x03, 0x05, clamped.toByte())
        return base + checksum(base)
    }

    // Low byte of the unsigned sum of all bytes
    private fun checksum(bytes: ByteArray): Byte {
        var sum = 0
        for (b in bytes) {
            // Masking makes 0xAA count as 170, not -86.
            sum += (b.toInt() and 0xFF)
        }
        // Keeps only the low eight bits, so a sum of 300 gives 44.
        return sum.toByte()
    }
}
