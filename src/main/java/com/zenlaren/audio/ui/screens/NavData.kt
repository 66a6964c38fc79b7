/*
 * Keeps one mutable, nullable address in a singleton readable from anywhere.
 */
package com.zenlaren.audio.ui.screens

object NavData {
    var focusAddress: String? = null
}
