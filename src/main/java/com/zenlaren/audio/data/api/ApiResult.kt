/*
 * Response envelope of a status code, optional message and optional payload.
 */
package com.zenlaren.audio.data.api

data class ApiResult<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null
)
