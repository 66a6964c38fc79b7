/*
 * Handles one press-and-drag gesture: the touch-down point and each drag position go to
 * applyVolumeSlider with trackW.
 */
package com.zenlaren.audio.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.awaitVolumeDrag(
    onCommit: (() -> Unit)?,
    onVolumeChange: (Float) -> Unit,
    trackW: MutableState<Float>,
) {
    val down = awaitFirstDown()
    applyVolumeSlider(onVolumeChange, trackW, down.position.x)
    drag(down.id) { change ->
        applyVolumeSlider(onVolumeChange, trackW, change.position.x)
    }
    // Runs once, after drag returns; a null onCommit is skipped.
    onCommit?.invoke()
}
