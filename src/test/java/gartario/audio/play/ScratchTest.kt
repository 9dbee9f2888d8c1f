package gartario.audio.play

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScratchTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun explore() {
        AppHost.launch()
        val app = AppHost.app
        AppHost.wav(app.library.importDir, "a.wav", 3)
        runBlocking { app.library.refreshImported() }
        val item = app.library.imported.value.single()
        println("item $item")
        val t0 = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        println("clock advanced by ${System.currentTimeMillis() - t0}")
        app.store.update(item.key) { it.copy(loops = listOf(Loop(500, 2500)), activeLoop = 0) }
        app.hub.open(item)
        app.hub.startSleepTimer(1)
        val p = app.hub.player
        repeat(70) { i ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (i % 5 == 0) println("t=$i state=${p.playbackState} pos=${p.currentPosition} pwr=${p.playWhenReady} playing=${p.isPlaying} sleep=${app.hub.ui.value.sleepEndAt}")
        }
    }
}
