/*
 * Checks the saved position and end-of-file handling through the hub, using real 20 s files.
 * Moving the activity to CREATED stops it, and a fresh StateStore then shows the position was
 * written out. Reopening an item after another one restores both the ui and the player position.
 * Playing to the end must leave the item played, with its position reset to 0.
 */
package gartario.audio.play

import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The position is kept when the app stops; the end marks an item played at 0. */
class ResumeTest : AppTest() {
    /** Starts the app over imported 20 s files. */
    private fun launchWith(vararg names: String): List<AudioItem> {
        names.forEach { AppHost.wav(app.library.importDir, it, 20) }
        scenario = AppHost.launch()
        AppHost.until("the list") { app.library.imported.value.size == names.size }
        // Sorted by file name so that the destructuring below gets a.wav first, whatever order the
        // library lists them in.
        return app.library.imported.value.sortedBy { it.fileName }
    }
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun aStoppedItemReopensWhereItWas() {
        val (a, b) = launchWith("a.wav", "b.wav")
        app.hub.open(a, autoPlay = false)
        app.hub.seekTo(7_000)
        scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(7_000L, StateStore(app).get(a.key)!!.positionMs)

        app.hub.open(b, autoPlay = false)
        app.hub.open(a, autoPlay = false)
        assertEquals(7_000L, app.hub.ui.value.positionMs)
        assertEquals(7_000L, app.hub.player.currentPosition)

        app.hub.play()
        // Opening another item with autoPlay false stops playback even though a was playing.
        app.hub.open(b, autoPlay = false)
        assertFalse(app.hub.player.playWhenReady)
    }

    @Test
    fun reachingTheEndMarksThePlayedItemAtZero() {
        val (a) = launchWith("a.wav")
        app.hub.open(a)
        // This open plays, as reaching the end requires, so the wait ends once the 20 s file has
        // run out.
        AppHost.until("the end") { app.store.get(a.key)!!.played }
        assertEquals(0L, app.store.get(a.key)!!.positionMs)
        assertTrue(StateStore(app).get(a.key)!!.played)
    }
}
