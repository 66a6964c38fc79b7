/*
 * Body of the login POST, carrying phone and password as JSON.
 */
package com.zenlaren.audio.data.api

data class ApiLoginRequest(
    val phone: String,
    val password: String
)
