/*
 * Holds a signed-in user's name and phone, with an optional token.
 */
package com.zenlaren.audio.data

data class UserSession(
    val name: String,
    val phone: String,
    val token: String? = null,
)
