package com.zenlaren.audio.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences file behind AppStore: session, server URL and the local accounts. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "app_store")
