package com.zenlaren.audio.ui.screens

import androidx.compose.runtime.MutableState
import com.zenlaren.audio.data.AppStore

class ServerUrlSave(
    private val onDismiss: () -> Unit,
    private val url: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Stored and applied trimmed, with all trailing slashes removed: "host/api//" becomes "host/api".
        AppStore.setServerBaseUrl(url.value)
        onDismiss()
    }
}
