/*
 * Turns a per-device content-type function into a lookup by index into items.
 */
package com.zenlaren.audio.ui.screens

import com.zenlaren.audio.ble.BleDevice

class ItemContentType(
    private val contentType: (BleDevice) -> Any?,
    private val items: List<BleDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
