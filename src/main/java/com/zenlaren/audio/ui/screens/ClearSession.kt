package com.zenlaren.audio.ui.screens

import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.UserSession

class ClearSession {
    suspend operator fun invoke() {
        // Signing out overwrites the stored session with empty fields rather than removing it.
        AppStore.saveSession(UserSession("", ""))
    }
}
