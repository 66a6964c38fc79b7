/*
 * Tests the update flow against a local RestServer: the offer at start, a forced update, download
 * then install once the system allows it, a missing release file, the version comparison, and the
 * drawer entry that opens SiteActivity. Each test starts a server on the shipped stub data or on a
 * temporary folder holding just a latest.json. It then stores that server's URL and waits until
 * ApiClient uses it. UpdateManager keeps its offer and progress between tests, so it is dismissed
 * before each one.
 */
package com.zenlaren.audio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenlaren.audio.data.AppStore
import com.zenlaren.audio.data.UserSession
import com.zenlaren.audio.data.api.ApiClient
import com.zenlaren.audio.ui.SiteActivity
import com.zenlaren.audio.update.UpdateManager
import java.io.File
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.RestServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A relative path, so it resolves against the directory the tests run in.
     */
    private val shipped = File("stubs/server/data")
    private lateinit var server: RestServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * UpdateManager is shared across tests, so an offer left over from a previous test would show
     * at once without this.
     */
    @Before fun reset() = UpdateManager.dismiss()

    @After fun stop() = server.stop()

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /** A data folder whose latest.json offers [code] (no release file in it). */
    private fun release(code: Int, force: Boolean = false) = tmp.newFolder().also {
        File(it, "latest.json").writeText(
            """{"versionCode":$code,"versionName":"1.1.0","notes":"n","forceUpdate":$force,"file":"none.apk"}"""
        )
    }

    /** Points the app's server setting at a fresh server on [data] and starts MainActivity. */
    private fun start(data: File = shipped, session: UserSession? = null): Activity {
        server = RestServer(data)
        val url = server.start()
        AppStore.init(app)
        runBlocking {
            AppStore.saveServerUrl(url)
            if (session != null) AppStore.saveSession(session) else AppStore.clearSession()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits until the stored URL has reached ApiClient, so the check at start goes to this
        // server.
        rule.waitUntil(10_000) { ApiClient.baseUrl == url }
        var a: Activity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun startOffersNewerVersionAndLaterCloses() {
        start()
        // The shipped latest.json offers version 1.1.0, newer than the installed one.
        waitFor(s(R.string.update_found, "1.1.0"))
        rule.onNodeWithText("Faster speaker connection and a new EQ preset.").assertExists()
        rule.onNodeWithText(s(R.string.later)).performClick()
        rule.onNodeWithText(s(R.string.update_found, "1.1.0")).assertDoesNotExist()
    }

    @Test fun forcedUpdateHasNoLaterAndStays() {
        start(release(2, force = true))
        waitFor(s(R.string.force_update_tip))
        rule.onNodeWithText(s(R.string.later)).assertDoesNotExist()
        // Back does not close a forced update: the offer is still there afterwards.
        ShadowDialog.getLatestDialog().onBackPressed()
        rule.onNodeWithText(s(R.string.update_found, "1.1.0")).assertExists()
    }

    @Test fun updateNowDownloadsAndInstallsOnceAllowed() {
        // Installs start out not allowed, so the first install attempt must go to Settings.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = start()
        waitFor(s(R.string.update_now))
        // Synchronized, since the global write observer runs on whatever thread writes the state.
        val seen = Collections.synchronizedList(mutableListOf<Int>())
        // Samples the progress on every snapshot write, to catch values between 0 and 100.
        val watch = Snapshot.registerGlobalWriteObserver { seen += UpdateManager.progress }
        rule.onNodeWithText(s(R.string.update_now)).performClick()
        // Not allowed to install yet: Settings asks the user first.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle() // the install step is posted to the main thread
            shadowOf(activity).peekNextStartedActivity() != null
        }
        watch.dispose()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // At least one partial value was seen, and the download finished at 100.
        assertTrue(seen.any { it in 1..99 } && UpdateManager.progress == 100)
        val apk = File(shipped, "files/zenlaren-audio-1.1.0.apk").readBytes()
        // The file written under filesDir/updates is byte for byte the shipped 1.1.0 APK.
        assertArrayEquals(apk, File(app.filesDir, "updates/update.apk").readBytes())
        // Back from Settings with installs allowed: onResume hands the file to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Stepping down to STARTED and back to RESUMED runs onResume again, now with installs
        // allowed.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.zenlaren.audio.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content URI from the intent returns the same bytes, so the file
        // provider exposes the downloaded file.
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test fun missingFileFailsAndOffersRetry() {
        start(release(2))
        waitFor(s(R.string.update_now))
        rule.onNodeWithText(s(R.string.update_now)).performClick()
        // The missing file swaps the update button for a failure message with retry.
        waitFor(s(R.string.download_failed))
        rule.onNodeWithText(s(R.string.retry)).assertExists()
        rule.onNodeWithText(s(R.string.update_now)).assertDoesNotExist()
    }

    @Test fun onlyANewerVersionIsOffered() {
        val activity = start(release(1))
        // The same check MainActivity runs, awaited here: the same versionCode is no offer.
        runBlocking { UpdateManager.check(activity) }
        assertNull(UpdateManager.updateInfo)
        rule.onNodeWithText(s(R.string.update_found, "1.1.0")).assertDoesNotExist()
        // An unreachable server is no offer either.
        ApiClient.baseUrl = "http://127.0.0.1:1"
        runBlocking { UpdateManager.check(activity) }
        assertNull(UpdateManager.updateInfo)
    }

    @Test fun drawerMenuUpdateOpensSiteActivityWhichChecks() {
        // A session is saved so the main screen with its drawer opens instead of the login screen.
        val main = start(session = UserSession("", ""))
        waitFor(s(R.string.later))
        // Closes the offer from the check at start so the drawer can be reached.
        rule.onNodeWithText(s(R.string.later)).performClick()
        rule.onNodeWithContentDescription("menu").performClick()
        rule.onNodeWithText(s(R.string.menu_update)).performClick()
        // Drains started intents until SiteActivity's; if none is found the sequence ends and
        // first throws.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == SiteActivity::class.java.name }
        // The flag is set before SiteActivity starts and is consumed when it launches, which then
        // runs its own check.
        assertTrue(SiteActivity.shouldAutoCheckUpdate)
        ActivityScenario.launch<SiteActivity>(intent)
        assertFalse(SiteActivity.shouldAutoCheckUpdate)
        rule.onNodeWithText(s(R.string.current_version, "1.0.0")).assertExists()
        waitFor(s(R.string.update_found, "1.1.0"))
    }
}
