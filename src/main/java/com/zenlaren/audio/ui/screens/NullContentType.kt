package com.zenlaren.audio.ui.screens

/**
 * Тип контента, когда у элемента не задан content type.
 */
val NullContentType: (Any) -> Nothing? = { null }
