/*
 * Tests PromoManager's counting on its own, and the promo sheet's main button. Listening counts
 * only for the item passed to startOrResume, so 60 s of b adds nothing. The due flag is consumed
 * on its first read, and a new manager over the same preferences does not raise it again. The
 * sheet test stores the full threshold so that the sheet is shown at launch.
 */
package gartario.audio.play

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The cross-promo is due once, after enough listening to the item being counted. */
class PromoTest : AppTest() {
    @Test
    fun dueOnceAfterTheThresholdAlsoAfterARestart() {
        val promo = PromoManager(PrefsPromoStorage(app))
        promo.startOrResume("a")
        // One millisecond short of the threshold, so the promo is not yet due; the 1 ms of a added
        // next reaches it.
        promo.accumulate(PromoManager.THRESHOLD_MS - 1, "a")
        promo.accumulate(60_000, "b")
        assertFalse(promo.consumeShouldShow())
        promo.accumulate(1, "a")
        assertTrue(promo.consumeShouldShow())
        assertFalse(promo.consumeShouldShow())
        assertFalse(PromoManager(PrefsPromoStorage(app)).consumeShouldShow())
    }

    @Test
    fun thePrimaryKeyOpensTheLinkAndClosesTheSheet() {
        PrefsPromoStorage(app).listenedMs = PromoManager.THRESHOLD_MS
        AppHost.launch()
        rule.onNodeWithText("Android版を見る(無料)").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://compare-app.example/android/", opened.dataString)
        rule.onNodeWithText("Android版を見る(無料)").assertDoesNotExist()
    }
}
