/*
 * The host side of a start under Robolectric, doing what the Android system does: Robolectric has
 * already made the App named in the manifest; this binds PlaybackService the way the system would
 * bind it for a media controller, brings MainActivity to resumed and reads what the screen shows.
 */
package gartario.audio.play

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AppHost {
    val app: App get() = ApplicationProvider.getApplicationContext()

    // Media3 keeps session ids in a static map, which outlives one test's application.
    private var running: ServiceController<PlaybackService>? = null
    val service: PlaybackService get() = running!!.get()

    /** Creates the service and registers its binder for bindService, as the system would. */
    fun bindService(): PlaybackService {
        running?.destroy()
        val service = Robolectric.buildService(PlaybackService::class.java).also { running = it }.create().get()
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent))
        return service
    }

    /** Starts the app as the launcher does, with the service bound first. */
    fun launch(): ActivityScenario<MainActivity> {
        bindService()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; idle() }
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closes what launch started, so that no activity or session outlives its test. */
    fun stop() {
        scenario?.close()
        running?.destroy()
        scenario = null
        running = null
        // Compose hands snapshot changes on through the main looper; a message left there when
        // Robolectric resets the looper would stall every later test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lets the main looper's clock and the player's own thread run, in small steps, until [done]
     * holds; fails after about four seconds.
     */
    fun until(what: String, done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The semantics of the activity's compose root, for a test that runs without a compose rule. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(scenario: ActivityScenario<MainActivity>): List<SemanticsNode> {
        lateinit var root: SemanticsNode
        scenario.onActivity { a ->
            val content = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            val compose = content.getChildAt(0) as ViewRootForTest
            compose.measureAndLayoutForTest()
            root = compose.semanticsOwner.unmergedRootSemanticsNode
        }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return all(root)
    }

    fun texts(scenario: ActivityScenario<MainActivity>): List<String> =
        nodes(scenario).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps the key that [description] names, as a person would. */
    fun tap(scenario: ActivityScenario<MainActivity>, description: String) {
        val node = nodes(scenario).first { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Every text on the screen, in the order the semantics tree holds them. */
    fun texts(rule: ComposeTestRule): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** A silent 8 kHz, 16-bit mono WAV of [seconds], written into [dir]. */
    fun wav(dir: File, name: String, seconds: Int): File {
        val data = 8000 * 2 * seconds
        val file = File(dir.apply { mkdirs() }, name)
        RandomAccessFile(file, "rw").use { f ->
            fun le(v: Int, n: Int) = repeat(n) { f.write((v shr (8 * it)) and 0xff) }
            f.writeBytes("RIFF"); le(36 + data, 4); f.writeBytes("WAVEfmt "); le(16, 4); le(1, 2); le(1, 2)
            le(8000, 4); le(16000, 4); le(2, 2); le(16, 2); f.writeBytes("data"); le(data, 4)
            f.setLength(44L + data)
        }
        return file
    }
}
