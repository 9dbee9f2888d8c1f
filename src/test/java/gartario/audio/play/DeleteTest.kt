/*
 * Imports one silent WAV and gives it a saved position, then opens it in the hub without playing.
 * It long-presses the file's row twice, cancelling the dialog the first time and confirming the
 * second. The checks cover the file on disk, its stored state, the hub's open item and the list's
 * empty hint.
 */
package gartario.audio.play

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A long press asks before an imported file and its state are deleted. */
class DeleteTest : AppTest() {
    @Test
    fun deleteAsksFirstAndClosesTheOpenItem() {
        val file = AppHost.wav(app.library.importDir, "alpha.wav", 1)
        // The state is saved before launch, so the cancel step can show that it survives; the
        // later null check uses this same key.
        app.store.update("file:alpha.wav") { it.copy(positionMs = 300) }
        AppHost.launch()
        // The imported list fills asynchronously after launch, so the test waits for it before
        // opening the item.
        rule.waitUntil(5000) { app.library.imported.value.isNotEmpty() }
        // The item is opened here so that the delete has an open item to close.
        app.hub.open(app.library.imported.value.single(), autoPlay = false)

        rule.onNodeWithText("alpha.wav").performTouchInput { longClick() }
        rule.onNodeWithText("削除しますか？").assertExists()
        rule.onNodeWithText("キャンセル").performClick()
        // Cancelling leaves both the file and its stored state in place.
        assertTrue(file.exists())
        assertNotNull(app.store.get("file:alpha.wav"))

        rule.onNodeWithText("alpha.wav").performTouchInput { longClick() }
        rule.onNodeWithText("削除").performClick()
        assertFalse(file.exists())
        assertNull(app.store.get("file:alpha.wav"))
        // Deleting the open item also clears it from the hub.
        assertNull(app.hub.ui.value.item)
        assertEquals(0, app.library.imported.value.size)
        // With no imported files left, the list shows its empty hint, matched here by a substring.
        rule.onNodeWithText("右上の＋から", substring = true).assertExists()
    }
}
