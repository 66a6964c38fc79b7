/*
 * Builds the sign-up page from LoginScreen's form parts. The submit handler comes from authAction,
 * which receives the scope, the busy flag, the success callback and every field as MutableStates,
 * so it reads what was typed at the moment of the tap. errorMsg carries the outcome back: empty
 * means no error, "mismatch" has its own message, and any other value shows the general failure.
 * On success onLogin runs and the page closes.
 */
package com.zenlaren.audio.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavHostController
import com.zenlaren.audio.R
import com.zenlaren.audio.ui.screens.authAction
import com.zenlaren.audio.ui.theme.PageBlack

/** New account: name, phone and the password twice; on success back to the login screen. */
@Composable
fun RegisterScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Success callback handed to authAction: a short toast, then back to the login screen that
    // pushed this one.
    val onLogin: () -> Unit = {
        Toast.makeText(context, R.string.register_success, Toast.LENGTH_SHORT).show()
        navController.popBackStack()
    }

    Box(Modifier.fillMaxSize().background(PageBlack).statusBarsPadding()) {
        AuthForm(R.string.register_title, R.string.register_intl_hint) {
            AuthField(name, R.string.register_name)
            AuthField(phone, R.string.login_phone, KeyboardType.Phone)
            AuthField(password, R.string.login_password, KeyboardType.Password)
            AuthField(confirm, R.string.register_confirm, KeyboardType.Password)
            // "mismatch" has its own text; "invalid", "exists" and server messages all read as failed.
            if (errorMsg.value.isNotEmpty()) {
                AuthError(
                    stringResource(if (errorMsg.value == "mismatch") R.string.register_mismatch else R.string.register_failed),
                )
            }
            // The handler is rebuilt on each composition from the same states, so it always reads
            // the current field values.
            AuthButton(
                R.string.register_submit, busy.value,
                authAction(scope, busy, onLogin, password, confirm, errorMsg, name, phone),
            )
            // The same way back as on success, only without the toast.
            AuthLink(R.string.register_have_account) { navController.popBackStack() }
        }
    }
}
