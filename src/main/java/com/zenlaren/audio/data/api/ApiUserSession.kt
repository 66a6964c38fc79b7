/*
 * Converts an API user to a UserSession, passing name, phone and token and dropping the id.
 */
package com.zenlaren.audio.data.api

import com.zenlaren.audio.data.UserSession

fun ApiUser.toSession() = UserSession(name, phone, token)
