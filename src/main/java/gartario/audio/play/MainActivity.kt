/*
 * Hosts the app's only Compose UI and switches between the list, player and settings screens using
 * saveable state instead of separate activities. On creation it starts connecting a media
 * controller to the PlaybackService session without waiting for it, and keeps the future so
 * onDestroy can release it. The theme follows the settings flow collected as state, and each
 * change of the resolved dark flag reapplies the edge-to-edge bar styling. Each resume calls
 * Analytics.appOpen, and each stop saves the playback position through the app's hub.
 */
package gartario.audio.play

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import gartario.audio.play.ui.AudioReplayTheme
import gartario.audio.play.ui.ListScreen
import gartario.audio.play.ui.PlayerScreen
import gartario.audio.play.ui.SettingsScreen
import gartario.audio.play.ui.DarkPalette
import gartario.audio.play.ui.LightPalette

class MainActivity : ComponentActivity() {

  /** Kept so the controller is released when the activity is destroyed. */
  private var controllerFuture: ListenableFuture<MediaController>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The cast throws ClassCastException unless the application object is an App, and everything
    // below reads its settings and hub.
    val app = application as App

    // Bind the player ui to the background service session.
    // It is stored before setContent, so onDestroy can release it even if the connection is still
    // pending.
    controllerFuture =
      MediaController.Builder(
        this,
        SessionToken(this, ComponentName(this, PlaybackService::class.java)),
      ).buildAsync()

    setContent {
      // The Settings theme choice drives everything from the status bar down.
      val settings by app.settings.values.collectAsState()
      // With SYSTEM, isSystemInDarkTheme is read again on recomposition, so a system-wide switch
      // also flips dark and restarts the effect below.
      val dark =
        when (settings.theme) {
          ThemeMode.SYSTEM -> isSystemInDarkTheme()
          ThemeMode.LIGHT -> false
          ThemeMode.DARK -> true
        }
      // Draw edge-to-edge and pin the status-bar icons. Re-enabled whenever `dark`
      // flips so a manual theme change repaints the bars. The app's own background
      // is used as the scrim for both themes.
      LaunchedEffect(dark) {
        val p = if (dark) DarkPalette else LightPalette
        val bg = p.bg.toArgb()
        val barStyle =
          if (dark) {
            SystemBarStyle.dark(bg) // light icons
          } else {
            SystemBarStyle.light(bg, bg) // dark icons on both scrims
          }
        enableEdgeToEdge(navigationBarStyle = barStyle, statusBarStyle = barStyle)
      }

      // Back returns to the list screen; on the list it finishes the activity as usual.
      var screen by rememberSaveable { mutableStateOf(Screen.LIST) }
      // Because screen is saved with rememberSaveable, the handler keeps its enabled state across
      // rotation. On the list it is disabled, so back goes to the default handler.
      BackHandler(enabled = screen != Screen.LIST) { screen = Screen.LIST }

      AudioReplayTheme(darkTheme = dark) {
        // Width-cap the screen for wide layouts: constrain the whole screen to 720dp, centered
        // against the palette background it already sits on (a no-op on narrower phones).
        Box(
          Modifier.fillMaxSize().background(if (dark) DarkPalette.bg else LightPalette.bg),
          contentAlignment = Alignment.TopCenter,
        ) {
          Box(
            Modifier.widthIn(max = 720.dp).fillMaxSize(),
            contentAlignment = Alignment.TopStart,
          ) {
            // This when must cover every Screen value, so a new screen needs a branch here.
            when (screen) {
              Screen.LIST ->
                ListScreen(app, openPlayer = { screen = Screen.PLAYER }, openSettings = { screen = Screen.SETTINGS })
              Screen.PLAYER -> PlayerScreen(app, onBack = { screen = Screen.LIST })
              Screen.SETTINGS -> SettingsScreen(app, back = { screen = Screen.LIST })
            }
          }
        }
      }
    }
  }

  /**
   * rememberSaveable can store these values in the Bundle without a custom saver, because enums
   * are Serializable.
   */
  enum class Screen { LIST, PLAYER, SETTINGS }

  override fun onResume() {
    super.onResume()
    Analytics.appOpen()
  }

  override fun onStop() {
    super.onStop()
    // Flush the current position when leaving the app.
    (application as App).hub.savePosition()
  }

  override fun onDestroy() {
    // releaseFuture disconnects the controller if it has connected, or cancels a pending
    // connection. It runs before super.onDestroy.
    controllerFuture?.let { MediaController.releaseFuture(it) }
    super.onDestroy()
  }
}
