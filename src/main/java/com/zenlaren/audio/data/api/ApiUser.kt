/*
 * User returned by login and register; id and token may be absent.
 */
package com.zenlaren.audio.data.api

data class ApiUser(
    val id: String? = null,
    val name: String = "",
    val phone: String = "",
    val token: String? = null
)
