/*
 * Packages the inputs of a card click handler as a function object. Calling it hands every
 * captured value to SpeakerControlCardCallbacks.onClick in one call.
 */
package com.zenlaren.audio.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Click callback that forwards its captured values to [SpeakerControlCardCallbacks.onClick].
 */
internal class SpeakerControlCardClickLambda(
    private val enabled: Boolean,
    private val state: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val context: Context,
) : () -> Any? {
    /**
     * Arguments follow constructor order, and the result of onClick is returned unchanged as Any?.
     */
    override fun invoke() = SpeakerControlCardCallbacks.onClick(
        enabled, state, scope, snackbar, context,
    )
}
