package com.zenlaren.audio.ui.screens

import androidx.compose.runtime.MutableState
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.api.ApiClient

class ServerUrlSave(
    private val onDismiss: () -> Unit,
    private val url: MutableState<String>,
) {
    suspend operator fun invoke() {
        AppStore.saveServerUrl(url.value)
        // The raw text is stored, but the client gets it trimmed with all trailing slashes
        // removed, e.g. "host/api//" becomes "host/api".
        ApiClient.baseUrl = url.value.trim().trimEnd('/')
        onDismiss()
    }
}
