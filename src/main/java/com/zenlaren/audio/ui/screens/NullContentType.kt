package com.zenlaren.audio.ui.screens

/**
 * Тип контента, когда у элемента не задан content type.
 * Gives every item the same null content type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
