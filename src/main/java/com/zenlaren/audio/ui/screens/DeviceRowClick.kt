package com.zenlaren.audio.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Calls onClick when the pointer goes up within 1.5 s of the first down, otherwise onLongClick;
// a cancelled gesture calls neither.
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
        // A null here means the 50 ms slice ran out and counts toward the long click; a
        // cancelled gesture (a parent took it) ends with neither click.
        var cancelled = false
        val up = withTimeoutOrNull(pollMs) { waitForUpOrCancellation().also { cancelled = it == null } }
        if (cancelled) return
        if (up != null) {
            onClick()
            return
        }
        elapsed += pollMs
    }
    onLongClick()
}
