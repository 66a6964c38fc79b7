package com.zenlaren.audio.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler of the register button: marks the form busy and runs the registration.
fun authAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onLogin: () -> Unit,
    password: MutableState<String>,
    confirm: MutableState<String>,
    errorMsg: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
): () -> Unit = {
    busy.value = true
    scope.launch { RegisterAttempt(onLogin, password, confirm, errorMsg, busy, name, phone)() }
}
