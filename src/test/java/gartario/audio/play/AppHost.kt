/*
 * The host side of a start under Robolectric, doing what the Android system does: Robolectric has
 * already made the App named in the manifest; this binds PlaybackService the way the system would
 * bind it for a media controller, brings MainActivity to resumed and reads what the screen shows.
 */
package gartario.audio.play

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object AppHost {
    val app: App get() = ApplicationProvider.getApplicationContext()

    /** Creates the service and registers its binder for bindService, as the system would. */
    fun bindService(): PlaybackService {
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent))
        return service
    }

    /** Starts the app as the launcher does, with the service bound first. */
    fun launch(): ActivityScenario<MainActivity> {
        bindService()
        return ActivityScenario.launch(MainActivity::class.java).also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
