/*
 * Builds the sign-in page and the form parts that RegisterScreen reuses. LoginScreen keeps each
 * field, the busy flag and the error flag in remembered MutableStates and hands the states
 * themselves, not their values, to LoginAttempt, EnterAsGuest and ServerUrlSave, which are built
 * and then invoked inside a coroutine of the screen's scope. The server button opens ServerDialog,
 * whose field starts from ApiClient.baseUrl. AuthForm lays the content out in a scrolling column,
 * and AuthField, AuthError, AuthButton and AuthLink give both forms the same look.
 */
package com.zenlaren.audio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenlaren.audio.R
import com.zenlaren.audio.data.api.ApiClient
import com.zenlaren.audio.ui.screens.EnterAsGuest
import com.zenlaren.audio.ui.screens.LoginAttempt
import com.zenlaren.audio.ui.screens.ServerUrlSave
import com.zenlaren.audio.ui.theme.Accent
import com.zenlaren.audio.ui.theme.PageBlack
import com.zenlaren.audio.ui.theme.PanelBg
import com.zenlaren.audio.ui.theme.TextPrimary
import com.zenlaren.audio.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** Sign in by phone and password, or enter as a guest; the server address is set from the top bar. */
@Composable
fun LoginScreen(navController: NavHostController) {
    // Tied to the composition: leaving the screen cancels an attempt that is still running.
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Raised here before the launch and handed to LoginAttempt; while it is true the submit button
    // shows a spinner and takes no taps.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val showServer = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(PageBlack).statusBarsPadding()) {
        AuthForm(R.string.login_title, R.string.login_subtitle) {
            AuthField(phone, R.string.login_phone, KeyboardType.Phone)
            AuthField(password, R.string.login_password, KeyboardType.Password)
            if (error.value) AuthError(stringResource(R.string.login_failed))
            AuthButton(R.string.login_submit, busy.value) {
                // Cleared before each try, so an old failure message does not stay up during the
                // new attempt.
                error.value = false
                busy.value = true
                // The fields go in as MutableStates, so LoginAttempt reads the current text and
                // can write busy and error back.
                scope.launch { LoginAttempt(phone, password, busy, error)() }
            }
            // Pushes the register route; RegisterScreen comes back with popBackStack.
            AuthLink(R.string.login_no_account) { navController.navigate("register") }
            // Guest entry reads neither field and does not touch the busy flag.
            AuthLink(R.string.guest_enter) { scope.launch { EnterAsGuest()() } }
        }
        // After the form, so it sits above the scrolling column and takes the taps.
        TextButton(onClick = { showServer.value = true }, modifier = Modifier.align(Alignment.TopEnd)) {
            Text(stringResource(R.string.server_label), color = Accent)
        }
    }

    // Placed outside the Box, so it shows over the whole page; dismissing only clears the flag.
    if (showServer.value) ServerDialog(onDismiss = { showServer.value = false })
}

/** Server address dialog; the field starts from the address the client uses now. */
@Composable
private fun ServerDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once per opening: the dialog leaves the composition when it closes, so reopening
    // reads baseUrl again and text typed without saving is gone.
    val url = remember { mutableStateOf(ApiClient.baseUrl) }
    // There is no dismiss button, so leaving without saving goes through onDismissRequest, by an
    // outside tap or back.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = PanelBg,
        title = { Text(stringResource(R.string.server_dialog_title), color = TextPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.server_dialog_hint), color = TextSecondary, fontSize = 13.sp)
                AuthField(url, R.string.server_dialog_hint_short, KeyboardType.Uri)
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { ServerUrlSave(onDismiss, url)() } }) {
                Text(stringResource(R.string.login_server_confirm), color = Accent)
            }
        },
    )
}

/** Title, subtitle and the form below them. */
@Composable
internal fun AuthForm(title: Int, subtitle: Int, content: @Composable () -> Unit) {
    // Scrolls, so the whole form stays reachable on a short screen or above the keyboard.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 64.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // title and subtitle are string resource ids, resolved here.
        Text(stringResource(title), color = TextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(subtitle), color = TextSecondary, fontSize = 14.sp)
        content()
    }
}

/** Outlined field in the account sheet's colours; a password keyboard also hides the text. */
@Composable
internal fun AuthField(state: MutableState<String>, label: Int, keyboard: KeyboardType = KeyboardType.Text) {
    // Each edit goes straight into the caller's state, which the caller reads at submit time; the
    // keyboard type also picks the transformation, so Password masks the text while Phone or Uri
    // show it plain.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation =
            if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary,
            focusedBorderColor = Accent, unfocusedBorderColor = Accent.copy(alpha = 0.4f),
        ),
    )
}

@Composable
internal fun AuthError(text: String) {
    // Uses the theme's error colour, not the fixed palette used elsewhere.
    Text(text, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
}

/** Full-width submit button; while busy it shows a spinner and takes no clicks. */
@Composable
internal fun AuthButton(label: Int, busy: Boolean, onClick: () -> Unit) {
    // Disabled while busy, so a second tap cannot start another attempt.
    Button(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Accent),
    ) {
        // The spinner takes the label's place for as long as busy is true.
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = TextPrimary, strokeWidth = 2.dp)
        else Text(stringResource(label), fontSize = 16.sp)
    }
}

@Composable
internal fun AuthLink(label: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(stringResource(label), color = Accent) }
}
