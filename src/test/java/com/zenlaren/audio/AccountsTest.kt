/*
 * Drives sign-up, sign-in, guest entry, the account sheet and the drawer's about, privacy and
 * language items through MainActivity, backed by a local RestServer. Each test calls launch first,
 * which stores the URL of a stopped server, so the app starts with no reachable backend. Tests
 * that need the backend then point the app at the live server through the login screen's server
 * dialog or the account sheet. The server-side accounts use the same "secret1" password hash as
 * the form helpers, so one default password works for accounts made either way. tearDown closes
 * the scenario that launch created, so a test that never launches would fail there.
 */
package com.zenlaren.audio

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.UserSession
import com.zenlaren.audio.data.api.ApiClient
import com.zenlaren.audio.data.api.ApiRegisterRequest
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.RestServer

/** The account jobs through MainActivity; every run starts at a closed local port (no server). */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches, instead of
     * starting its own.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = RestServer()
    private val base = server.start() // started first, so the closed port below can't be its port
    /**
     * Starts a second server only to learn a free port, then stops it, leaving a URL where nothing
     * answers.
     */
    private val noServer = RestServer().run { start().also { stop() } }
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * scenario is lateinit, so this only works once launch has run.
     */
    @After fun tearDown() { scenario.close(); server.stop() }

    /**
     * Granting both Bluetooth permissions up front keeps the activity from stopping at a
     * permission request. A null session clears any stored login, so the app opens on the login
     * screen; a given one opens it signed in.
     */
    private fun launch(session: UserSession? = null) {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        AppStore.init(app)
        runBlocking {
            // Stored before launch so MainActivity reads it on start; the app therefore starts
            // against the dead port until a test changes it.
            AppStore.saveServerUrl(noServer)
            if (session == null) AppStore.clearSession() else AppStore.saveSession(session)
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun s(id: Int) = app.getString(id)
    /**
     * Matches exact text only on clickable nodes, so labels that are also plain text elsewhere
     * don't make the match ambiguous.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /** A button of the login or register form, which scrolls on the default small screen. */
    private fun tap(id: Int) = rule.onNode(hasText(s(id)) and hasClickAction()).performScrollTo().performClick()
    /**
     * Finds the field by its visible label plus a set-text action, and replaces rather than
     * appends, so a field can be retyped in the same test.
     */
    private fun type(label: Int, text: String) =
        rule.onNode(hasText(s(label)) and hasSetTextAction()).performTextReplacement(text)
    private fun await(text: String) = rule.waitUntil(5000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Waits for the menu icon first, since the main screen only appears after login or guest entry
     * has gone through.
     */
    private fun openDrawer() {
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("menu").performClick()
    }

    /** The login screen's server dialog. */
    private fun useServer() {
        click(s(R.string.server_label))
        type(R.string.server_dialog_hint_short, base)
        click(s(R.string.login_server_confirm))
        // The dialog's effect is awaited on ApiClient itself, so later calls are sure to go to the
        // live server.
        rule.waitUntil(5000) { ApiClient.baseUrl == base }
    }

    /** An account on the server only, made without the app. */
    private fun seed(name: String, phone: String) =
        (URL("$base/api/auth/register").openConnection() as HttpURLConnection).run {
            doOutput = true
            // The password goes over hashed with AppStore.sha256, the same "secret1" the login
            // helper types by default, so a later login with the default password matches.
            outputStream.use { it.write(Gson().toJson(ApiRegisterRequest(name, phone, AppStore.sha256("secret1"))).toByteArray()) }
            assertEquals(200, responseCode)
        }

    /**
     * Fills all four register fields. A confirm that differs from "secret1" triggers the mismatch
     * check instead of a request.
     */
    private fun register(phone: String, confirm: String = "secret1") {
        type(R.string.register_name, "Ann"); type(R.string.login_phone, phone)
        type(R.string.login_password, "secret1"); type(R.string.register_confirm, confirm)
        tap(R.string.register_submit)
    }

    private fun login(phone: String, password: String = "secret1") {
        type(R.string.login_phone, phone); type(R.string.login_password, password)
        tap(R.string.login_submit)
    }

    /**
     * Registers against the server set in the dialog and expects a return to the login screen with
     * a success toast, then a duplicate phone to fail, then a mismatched confirm to be refused.
     */
    @Test fun registerOnServerSetInDialog() {
        launch(); useServer()
        tap(R.string.login_no_account); register("13900000001")
        await(s(R.string.login_no_account))
        assertEquals(s(R.string.register_success), ShadowToast.getTextOfLatestToast())
        // Null here shows that a server sign-up left nothing in the local store.
        assertNull(runBlocking { AppStore.loginLocal("13900000001", "secret1") })
        tap(R.string.login_no_account); register("13900000001")
        await(s(R.string.register_failed))
        register("13900000001", confirm = "other12")
        await(s(R.string.register_mismatch))
    }

    @Test fun loginOnServerShowsTabsAndDrawer() {
        launch(); useServer()
        seed("Ann", "13900000002")
        // A wrong password is refused first, then the right one opens the main screen, where the
        // drawer shows the seeded name and phone.
        login("13900000002", "wrong12")
        await(s(R.string.login_failed))
        login("13900000002")
        openDrawer()
        await("Ann"); await("13900000002")
    }

    /**
     * With only the dead port stored, sign-up and sign-in go through the local store, and the
     * account can later be found there with loginLocal.
     */
    @Test fun registerAndLoginOnLocalStoreWithoutServer() {
        launch()
        tap(R.string.login_no_account); register("13900000003")
        await(s(R.string.login_no_account))
        login("13900000003")
        openDrawer()
        await("13900000003")
        assertNotNull(runBlocking { AppStore.loginLocal("13900000003", "secret1") })
    }

    @Test fun guestEntersThenDrawerLogsIn() {
        launch()
        tap(R.string.guest_enter)
        openDrawer()
        await(s(R.string.guest_name))
        click(s(R.string.menu_login))
        await(s(R.string.login_no_account))
    }

    /**
     * Starts signed in, so the server is changed from the account sheet, not the login dialog. The
     * URL is typed with a trailing slash, and the test expects the sheet to show it without one.
     * Logging out and signing in with the seeded account then shows the new server is used for the
     * next login.
     */
    @Test fun accountSheetSetsServerForNextLoginAndLogsOut() {
        launch(UserSession("Bo", "13900000004"))
        seed("Bo", "13900000004")
        openDrawer(); click(s(R.string.menu_account))
        type(R.string.login_server_hint, "$base/")
        click(s(R.string.login_server_confirm))
        await("✓"); await(base)
        click(s(R.string.account_logout))
        await(s(R.string.login_no_account))
        login("13900000004")
        openDrawer()
        await("Bo")
    }

    /**
     * Runs under Simplified Chinese resources, so every string fetched through s() is in that
     * language until the qualifiers change.
     */
    @Config(qualifiers = "zh-rCN")
    @Test fun drawerShowsAboutPrivacyAndSwitchesLanguage() {
        launch(UserSession("", ""))
        openDrawer(); click(s(R.string.menu_about))
        // The about text is formatted with the version name the test expects, 1.0.0.
        await(app.getString(R.string.about_desc, "1.0.0"))
        ShadowDialog.getLatestDialog().onBackPressed(); click(s(R.string.menu_privacy))
        await(s(R.string.privacy_summary))
        ShadowDialog.getLatestDialog().onBackPressed(); click(s(R.string.menu_language)); click("English")
        // Robolectric's LocaleManager only keeps the list; the system applies it by a configuration change.
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
        scenario.recreate()
        openDrawer()
        // After recreation the drawer labels come from the English resources.
        await("About"); await("English")
    }
}
