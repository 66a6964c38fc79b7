package com.zenlaren.audio.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Calls onClick when the pointer goes up within 1.5 s of the first down, otherwise onLongClick.
private suspend fun AwaitPointerEventScope.awaitClick(
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    awaitFirstDown()
    val pollMs = 50L
    val timeoutMs = 1500L
    var elapsed = 0L
    // Thirty 50 ms slices reach 1500 ms.
    while (elapsed < timeoutMs) {
        // A null here means either the 50 ms slice ran out or the gesture was cancelled; both
        // count toward the long click.
        val up = withTimeoutOrNull(pollMs) { waitForUpOrCancellation() }
        if (up != null) {
            onClick()
            return
        }
        elapsed += pollMs
    }
    onLongClick()
}
