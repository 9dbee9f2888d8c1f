/*
 * Covers the player screen over a single imported talk.wav, opened by tapping its list row.
 * tapItem writes the file and, optionally, saved state or replacement bytes, then launches the app
 * and taps the row; pausedAt builds on it to fix a position before any button is pressed. Each
 * test presses buttons by their label and checks the outcome in up to three places: the hub's
 * player, the hub's ui state and the item's record in the store under file:talk.wav.
 */
package gartario.audio.play

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The player screen over an open item: play, skip, speed and key, loops, errors and the sleep
 * timer's keys.
 */
class PlayerTest : AppTest() {
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val key = "file:talk.wav"

    /** Starts the app over one imported file and taps its row, as a person opens an item. */
    private fun tapItem(seconds: Int = 20, state: ItemState? = null, bytes: ByteArray? = null) {
        val file = AppHost.wav(app.library.importDir, "talk.wav", seconds)
        // Overwrites the generated audio after it is written, so the same file name can carry
        // contents that do not decode.
        bytes?.let { file.writeBytes(it) }
        // The given state replaces whatever is stored; nothing is merged.
        state?.let { s -> app.store.update(key) { s } }
        scenario = AppHost.launch()
        rule.waitUntil(5000) { app.library.imported.value.isNotEmpty() }
        rule.onNodeWithText("talk.wav").performClick()
    }

    /** Opens the item from the list and pauses it at [ms]. */
    private fun pausedAt(ms: Long) {
        tapItem()
        app.hub.pause()
        // Pausing before seeking keeps the position where it was put while the assertions run.
        app.hub.seekTo(ms)
        rule.waitForIdle()
    }

    /**
     * Requiring a click action keeps a label that also appears as plain text from matching twice.
     * Scrolling first reaches controls that lie outside the visible area.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun tapOpensTheItemWithItsValuesAndBackReturns() {
        tapItem(state = ItemState(positionMs = 4_000, speed = 1.25f, pitch = 2))
        rule.onNodeWithText("talk").assertExists()
        rule.onNodeWithText("1.25x").assertExists()
        rule.onNodeWithText("+2").assertExists()
        assertEquals(key, app.hub.ui.value.item!!.key)
        assertEquals(1.25f, app.hub.player.playbackParameters.speed)
        // Key +2 semitones maps to a pitch factor of 2^(2/12), about 1.122.
        assertEquals(2.0.pow(2 / 12.0).toFloat(), app.hub.player.playbackParameters.pitch)
        assertTrue(app.store.get(key)!!.lastPlayedAt > 0)

        // Back from the player returns to the list, which the sort button's presence proves.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("並べ替え").assertExists()
        app.hub.pause()
        rule.onNodeWithContentDescription("再生").performClick()
        assertTrue(app.hub.player.playWhenReady)
    }

    @Test
    fun skipKeysMoveBySettingsSecondsWithinTheFile() {
        pausedAt(10_000)
        // From 10 s, the 15 s back button clamps at 0 instead of going negative. Then +15 s and −5
        // s bring the position back to 10 s.
        click("−15秒")
        assertEquals(0L, app.hub.player.currentPosition)
        click("+15秒")
        click("−5秒")
        assertEquals(10_000L, app.hub.player.currentPosition)
    }

    @Test
    fun speedAndKeyArePerItemUnlessAppliedToAll() {
        pausedAt(0)
        rule.onNodeWithText("速度").assertExists()
        // The first + belongs to speed, the second to key. Speed steps by 0.05, from 1 to 1.05;
        // key steps by one semitone.
        rule.onAllNodesWithText("+")[0].performClick()
        rule.onAllNodesWithText("+")[1].performClick()
        assertEquals(1.05f, app.store.get(key)!!.speed)
        assertEquals(1, app.store.get(key)!!.pitch)
        assertEquals(1.05f, app.hub.player.playbackParameters.speed)

        // With apply-to-all on, + moves the settings default from the shown 1.05 to 1.1 and leaves
        // the item's own 1.05 untouched.
        app.hub.setSpeedForAll(true)
        rule.onAllNodesWithText("+")[0].performClick()
        assertEquals(1.1f, app.settings.values.value.defaultSpeed)
        assertEquals(1.05f, app.store.get(key)!!.speed)
    }

    @Test
    fun abLoopsAreMadeNudgedAndCleared() {
        pausedAt(1_000)
        // A at 1 s and B at 1.2 s span 200 ms, under the 500 ms minimum, so the loop is refused
        // with a message and nothing is stored.
        click("A")
        app.hub.seekTo(1_200)
        click("B")
        rule.onNodeWithText("0.5秒より短い区間は登録できません").assertExists()
        app.hub.seekTo(3_000)
        click("B")
        // B at 3 s gives Loop(1000, 3000), which becomes the active loop at index 0.
        assertEquals(listOf(Loop(1_000, 3_000)), app.store.get(key)!!.loops)
        assertEquals(0, app.store.get(key)!!.activeLoop)
        rule.onNodeWithText("00:00:01 - 00:00:03").assertExists()

        // The first +1 s belongs to the loop's start and moves it from 1 s to 2 s.
        rule.onAllNodesWithText("+1秒")[0].performScrollTo().performClick()
        assertEquals(Loop(2_000, 3_000), app.store.get(key)!!.loops.single())
        // The second loop starts at the current 3 s position. Deleting loop 1 afterwards leaves
        // only this one.
        click("A")
        app.hub.seekTo(6_000)
        click("B")
        rule.onNodeWithContentDescription("ループ 1 を削除").performScrollTo().performClick()
        assertEquals(listOf(Loop(3_000, 6_000)), app.store.get(key)!!.loops)
        // Deleting all loops asks for confirmation first, so the dialog's button must be pressed
        // as well.
        click("すべてのループを削除")
        rule.onNodeWithText("削除").performClick()
        assertEquals(emptyList<Loop>(), app.store.get(key)!!.loops)
    }

    @Test
    fun anActiveLoopWrapsAndAutoLoopCoversTheWholeFile() {
        // With autoLoop set, opening a 2 s file creates a loop over the whole file.
        app.settings.update { it.copy(autoLoop = true) }
        tapItem(seconds = 2)
        AppHost.until("the whole-file loop") { app.store.get(key)!!.loops == listOf(Loop(0, 2_000)) }
        // Moving the loop's start to 1 s makes playback that reaches 2 s wrap to 1 s instead of
        // ending.
        app.hub.nudge(0, moveStart = true, deltaMs = 1_000)
        app.hub.play()
        AppHost.until("a wrap") { app.hub.player.currentPosition in 1_000L until 2_000L }
        var steps = 0
        // Forty polls give playback time to pass the loop's end more than once. The item must
        // still be unplayed and still playing.
        AppHost.until("two seconds of playing") { ++steps > 40 }
        assertEquals(false, app.store.get(key)!!.played)
        assertTrue(app.hub.player.playWhenReady)
    }

    @Test
    fun sleepTimerKeysSetAndCancel() {
        pausedAt(0)
        click("15分")
        val endAt = app.hub.ui.value.sleepEndAt!!
        // The end time comes from the wall clock, so a minute of slack keeps the 15-minute check
        // independent of test speed.
        assertTrue(endAt - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
        rule.onNodeWithText("残り 15:00").assertExists()
        click("解除")
        assertNull(app.hub.ui.value.sleepEndAt)
    }

    @Test
    fun aFileThatCannotPlayShowsItsErrorUntilCleared() {
        // Text bytes in a .wav file make the player fail, which puts an error message into the ui
        // state.
        tapItem(bytes = "not audio".toByteArray())
        AppHost.until("the error") { app.hub.ui.value.error != null }
        rule.onNodeWithText(app.hub.ui.value.error!!).assertExists()
        click("閉じる")
        assertNull(app.hub.ui.value.error)
    }
}
