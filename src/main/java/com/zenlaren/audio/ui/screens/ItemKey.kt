/*
 * Turns a per-device key function into a lookup by index into items.
 */
package com.zenlaren.audio.ui.screens

import com.zenlaren.audio.ble.BleDevice

class ItemKey(
    private val key: (BleDevice) -> Any,
    private val items: List<BleDevice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
