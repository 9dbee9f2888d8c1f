/*
 * The Media3 session service that the activity's controller, the notification and headsets talk
 * to. Its one session runs over the hub's own player; previous and next skip by the first-row
 * seconds from Settings instead of changing items, and are offered even with a single item.
 */
package gartario.audio.play

import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, SkipPlayer(App.instance)).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player belongs to the hub and outlives the service.
        session?.release()
        session = null
        super.onDestroy()
    }

    private class SkipPlayer(private val app: App) : ForwardingSimpleBasePlayer(app.hub.player) {
        override fun getState(): State {
            val state = super.getState()
            return state.buildUpon().setAvailableCommands(
                state.availableCommands.buildUpon()
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .build()
            ).build()
        }

        override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
            val s = app.settings.values.value
            when (seekCommand) {
                Player.COMMAND_SEEK_TO_PREVIOUS -> app.hub.skip(-s.back1)
                Player.COMMAND_SEEK_TO_NEXT -> app.hub.skip(s.forward1)
                else -> return super.handleSeek(mediaItemIndex, positionMs, seekCommand)
            }
            return Futures.immediateVoidFuture()
        }
    }
}
