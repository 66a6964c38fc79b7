/*
 * Logs in with the trimmed phone and the untrimmed password, then stores the returned session or
 * raises the error flag.
 */
package com.zenlaren.audio.ui.screens

import androidx.compose.runtime.MutableState
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.Repository

class LoginAttempt(
    private val phone: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val result = Repository.login(phone.value.trim(), password.value)
        // Cleared before branching, so both success and failure end busy.
        busy.value = false
        val session = result.getOrNull()
        if (session != null) AppStore.saveSession(session) else error.value = true
    }
}
