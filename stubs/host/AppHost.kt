// The start command's host part: Robolectric stands in for the phone. It runs the REST server
// replacement on 127.0.0.1, stores its address as the app's own server setting, bonds the speaker
// stand-in, launches MainActivity, prints the texts on the screen and writes target/screen.png.
// Run it with: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package stubs.host

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenlaren.audio.MainActivity
import com.zenlaren.audio.data.AppStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.RestServer
import stubs.speaker.SpeakerStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = RestServer()
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppStore.init(app)
        runBlocking { AppStore.saveServerUrl(server.start()) }
        SpeakerStandIn().install()
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            Thread.sleep(1500)
            rule.waitForIdle()
            println("== Texts on the screen ==")
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { node -> node.config[SemanticsProperties.Text].forEach { println(it.text) } }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/screen.png").apply { parentFile?.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Screen written to ${out.absolutePath} ==")
            }
        }
        server.stop()
    }
}
