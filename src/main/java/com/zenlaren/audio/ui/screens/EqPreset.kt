/*
 * Holds a preset's id, label and nullable send value, compared field by field.
 */
package com.zenlaren.audio.ui.screens

data class EqPreset(val id: String, val label: String, val send: Int?)
