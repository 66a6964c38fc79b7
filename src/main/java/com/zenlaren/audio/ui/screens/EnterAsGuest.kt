package com.zenlaren.audio.ui.screens

import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.UserSession

class EnterAsGuest {
    suspend operator fun invoke() {
        // A guest gets a stored session with empty fields; the blank phone marks it as a guest.
        AppStore.saveSession(UserSession("", ""))
    }
}
