/*
 * Checks that a MediaController built from PlaybackService's session token drives the same hub the
 * UI uses. After the activity's own controller connects, the test opens the file paused at 10 s
 * and sets the first skip pair to 10 s back and 20 s forward. seekToNext then lands at 30 s and
 * seekToPrevious at 20 s, so the session maps next and previous to the first skip row.
 */
package gartario.audio.play

import android.content.ComponentName
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import org.junit.Assert.assertEquals
import org.junit.Test

/** The activity's controller reaches the session; previous/next skip by the first row. */
class PlaybackServiceTest : AppTest() {
    @Test
    fun controllersReachTheHubThroughTheSession() {
        AppHost.wav(app.library.importDir, "talk.wav", 60)
        AppHost.launch()
        // single() also asserts that the service holds exactly one session.
        val session = AppHost.service.sessions.single()
        AppHost.until("MainActivity's controller") {
            // The media notification controller is excluded so that the wait ends only when
            // another controller, the activity's, has connected.
            session.connectedControllers.any { !session.isMediaNotificationController(it) }
        }
        AppHost.until("the list") { app.library.imported.value.isNotEmpty() }
        app.hub.open(app.library.imported.value.single(), autoPlay = false)
        app.hub.seekTo(10_000)
        app.settings.update { it.copy(back1 = 10, forward1 = 20) }

        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        AppHost.until("a controller") { future.isDone }
        val controller = future.get()
        controller.seekToNext()
        AppHost.until("the skip forward") { app.hub.player.currentPosition == 30_000L }
        controller.seekToPrevious()
        AppHost.until("the skip back") { app.hub.player.currentPosition == 20_000L }
        controller.release()
        assertEquals(20_000L, app.hub.ui.value.positionMs)
    }
}
