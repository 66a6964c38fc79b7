/*
 * Validates the form, registers through the repository, and calls onLogin on success; each branch
 * clears busy, and failures leave a code or message in errorMsg.
 */
package com.zenlaren.audio.ui.screens

import androidx.compose.runtime.MutableState
import com.zenlaren.audio.data.Repository

class RegisterAttempt(
    private val onLogin: () -> Unit,
    private val password: MutableState<String>,
    private val confirm: MutableState<String>,
    private val errorMsg: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Mismatch is checked first, so mismatching entries report "mismatch" even when other
        // fields are blank.
        if (password.value != confirm.value) {
            errorMsg.value = "mismatch"
            busy.value = false
            return
        }
        // The password length counts untrimmed characters: "12345 " has length 6 and passes.
        if (name.value.isBlank() || phone.value.isBlank() || password.value.length < 6) {
            errorMsg.value = "invalid"
            busy.value = false
            return
        }
        val result = Repository.register(name.value.trim(), phone.value.trim(), password.value)
        busy.value = false
        if (result.isSuccess) onLogin()
        else errorMsg.value = result.exceptionOrNull()?.message ?: "invalid"
    }
}
