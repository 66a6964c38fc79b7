/*
 * Body of the register POST: name, phone and password, sent as JSON.
 */
package com.zenlaren.audio.data.api

data class ApiRegisterRequest(
    val name: String,
    val phone: String,
    val password: String
)
