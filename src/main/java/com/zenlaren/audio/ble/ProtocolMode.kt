/*
 * Enumerates the two speaker protocol variants as fixed constants.
 */
package com.zenlaren.audio.ble

enum class ProtocolMode { LEGACY_FFE0, TRIBIT }
