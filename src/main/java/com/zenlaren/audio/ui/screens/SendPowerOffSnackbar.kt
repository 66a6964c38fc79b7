package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.zenlaren.audio.R

/**
 * Shows the power-off snackbar on the given [SnackbarHostState].
 */
internal suspend fun sendPowerOffSnackbar(snackbar: SnackbarHostState, context: Context) {
    // Suspends until the snackbar is dismissed, so callers that must not wait launch it.
    snackbar.showSnackbar(context.getString(R.string.sending_power_off))
}
