package com.zenlaren.audio

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.Repository
import com.zenlaren.audio.data.UserSession
import com.zenlaren.audio.data.api.ApiClient
import com.zenlaren.audio.data.dataStore
import com.zenlaren.audio.ui.screens.RegisterAttempt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.server.RestServer

/** The rules under register and log in: the form's checks, the server-or-local choice, local accounts. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val server = RestServer()

    @Before fun setUp() = AppStore.init(ApplicationProvider.getApplicationContext())
    @After fun tearDown() = server.stop()

    /** Runs the register form's attempt; gives its error and whether it went on to the login screen. */
    private fun attempt(name: String, phone: String, password: String, confirm: String): Pair<String, Boolean> {
        val error = mutableStateOf("")
        var loggedIn = false
        runBlocking {
            RegisterAttempt({ loggedIn = true }, mutableStateOf(password), mutableStateOf(confirm), error,
                mutableStateOf(true), mutableStateOf(name), mutableStateOf(phone))()
        }
        return error.value to loggedIn
    }

    @Test fun registerAttemptChecksMismatchFirstThenFieldsThenTheStore() {
        ApiClient.baseUrl = "" // demo mode: the local store only
        assertEquals("mismatch" to false, attempt("", "", "123456", "654321"))
        assertEquals("invalid" to false, attempt("Ann", "13800000001", "12345", "12345"))
        assertEquals("invalid" to false, attempt(" ", "13800000001", "123456", "123456"))
        assertEquals("" to true, attempt("Ann", "13800000001", "123456", "123456"))
        assertEquals("exists" to false, attempt("Bo", "13800000001", "123456", "123456"))
    }

    @Test fun repositoryFallsBackToTheLocalStoreOnlyWhenNoServerAnswers() = runBlocking {
        val base = server.start() // first, so the closed port below can't be its port
        ApiClient.baseUrl = RestServer().run { start().also { stop() } } // nothing listens there
        assertTrue(Repository.register("Ann", "13800000002", "123456").isSuccess)
        assertEquals("Ann", Repository.login("13800000002", "123456").getOrThrow().name)
        // A server that answers with an HTTP error is not bypassed.
        ApiClient.baseUrl = "$base/missing"
        assertTrue(Repository.login("13800000002", "123456").exceptionOrNull() is HttpException)
    }

    @Test fun localAccountsKeepTheFirstOwnerOfAPhone() = runBlocking {
        assertTrue(AppStore.registerLocal("Cy", "13800000003", "123456"))
        assertFalse(AppStore.registerLocal("Di", "13800000003", "654321"))
        assertEquals(UserSession("Cy", "13800000003"), AppStore.loginLocal("13800000003", "123456"))
        assertNull(AppStore.loginLocal("13800000003", "654321"))
        val stored = ApplicationProvider.getApplicationContext<Context>().dataStore.data.first()[stringPreferencesKey("demo_accounts")]!!
        assertFalse(AppStore.sha256("123456") in stored) // salted, not a plain digest
    }
}
