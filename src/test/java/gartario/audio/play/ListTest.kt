/*
 * Checks the imported list as drawn: the chips a row shows for its saved state, the sort menu with
 * its saved choice, and the hide-played switch, ending with the message shown once every row is
 * hidden. Files are written into the import folder, and item state is set through the store under
 * file:<name>, either before launch or while the list is open.
 */
package gartario.audio.play

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** The imported list's rows, its sort orders and the hide-played filter. */
class ListTest : AppTest() {

    /**
     * Keeps only the known titles, in screen order, dropping chips and headings so that the lists
     * below compare row order only.
     */
    private fun rowTitles() = AppHost.texts(rule).filter { it in setOf("alpha", "beta", "gamma") }

    @Test
    fun aRowShowsItsStateAsChips() {
        AppHost.wav(app.library.importDir, "alpha.wav", 1)
        app.store.update("file:alpha.wav") {
            it.copy(positionMs = 500, played = true, speed = 1.5f, pitch = 3, loops = listOf(Loop(0, 800)))
        }
        AppHost.launch()
        rule.waitUntil(5000) { rowTitles().isNotEmpty() }
        listOf("再生済み", "1.5x", "KEY +3", "LOOP", "alpha.wav").forEach {
            rule.onNodeWithText(it, useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun sortOrderAndHidePlayedAreAppliedAndKept() {
        // Modification times rise in the order beta, alpha, gamma, 1,000,000 ms apart. The default
        // order is alphabetical, while ADDED puts the newest first: gamma, alpha, beta.
        listOf("beta", "alpha", "gamma").forEachIndexed { i, name ->
            AppHost.wav(app.library.importDir, "$name.wav", 1).setLastModified(1_000_000L * (i + 1))
        }
        AppHost.launch()
        rule.waitUntil(5000) { rowTitles().size == 3 }
        assertEquals(listOf("alpha", "beta", "gamma"), rowTitles())
        rule.onNodeWithContentDescription("並べ替え").performClick()
        rule.onNodeWithText(SortType.ADDED.label).performClick()
        assertEquals(listOf("gamma", "alpha", "beta"), rowTitles())
        // A fresh Settings reads from storage, so this proves the choice was saved and not only
        // held in memory.
        assertEquals(SortType.ADDED, Settings(app).values.value.sort)

        // gamma is marked played while the list is open, and turning the switch on must hide it
        // right away.
        app.store.update("file:gamma.wav") { it.copy(played = true) }
        rule.onNode(isToggleable()).performClick()
        assertEquals(listOf("alpha", "beta"), rowTitles())
        app.store.update("file:alpha.wav") { it.copy(played = true) }
        app.store.update("file:beta.wav") { it.copy(played = true) }
        // With every row played and hidden, closing the menu leaves an empty list, which shows the
        // hidden-items message instead of rows.
        rule.onNodeWithText("閉じる").performClick()
        rule.onNodeWithText("再生済みのファイルを隠しています。").assertExists()
    }
}
