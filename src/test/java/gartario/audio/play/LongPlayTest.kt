package gartario.audio.play

import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The sleep timer and the cross-promo over a minute of playing. The app's own classes are instrumented here, so that
 * the hub's wall clock is Robolectric's and the time passes at once.
 */
@Config(instrumentedPackages = ["gartario.audio.play"])
class LongPlayTest : AppTest() {
    /** Opens a long file from the list, as a person does, and so starts playing it. */
    private fun openLong() {
        AppHost.wav(app.library.importDir, "talk.wav", 300)
        AppHost.launch()
        rule.waitUntil(5000) { app.library.imported.value.isNotEmpty() }
        rule.onNodeWithText("talk.wav").performClick()
    }

    /** Lets [seconds] pass on the looper's clock, giving the player's thread time to keep up. */
    private fun pass(seconds: Int) = repeat(seconds * 4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(2)
    }

    @Test
    fun theSleepTimerPausesPlaybackWhenDue() {
        openLong()
        app.hub.startSleepTimer(1)
        pass(50)
        assertTrue(app.hub.player.playWhenReady)
        pass(20)
        assertFalse(app.hub.player.playWhenReady)
        assertNull(app.hub.ui.value.sleepEndAt)
    }

    @Test
    fun playingPastTheThresholdShowsThePromoOnceOnTheList() {
        // As if all but the last second had been listened to before this start.
        PrefsPromoStorage(app).listenedMs = PromoManager.THRESHOLD_MS - 1_000
        openLong()
        pass(60)
        app.hub.pause()
        rule.onNodeWithContentDescription("戻る").performClick()
        rule.onNodeWithText("あとで").performClick()
        rule.onNodeWithText("あとで").assertDoesNotExist()
        assertFalse(app.promo.consumeShouldShow())
    }
}
