/*
 * Checks that Settings saves its values so that a new Settings over the same app reads them back,
 * and that the settings screen edits them. The skip rows step by 5 s and disable their buttons at
 * the ends of their range. The theme choice changes the activity's status bar appearance: light
 * status bar icons are off under the dark theme and on under the light one.
 */
package gartario.audio.play

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The settings screen and the list's, speed and loop choices: kept in Settings across a restart. */
class SettingsTest : AppTest() {

    @Test
    fun choicesSurviveARestart() {
        // A new Settings reads from storage, so each field compared below must have been written.
        app.settings.update { it.copy(sort = SortType.ALBUM, hidePlayed = true, forward2 = 45, theme = ThemeMode.LIGHT) }
        val again = Settings(app).values.value
        assertEquals(SortType.ALBUM, again.sort)
        assertTrue(again.hidePlayed)
        assertEquals(45, again.forward2)
        assertEquals(ThemeMode.LIGHT, again.theme)
    }

    @Test
    fun skipRowsStepByFiveWithinTheirRange() {
        app.settings.update { it.copy(back1 = 5, forward2 = 55) }
        AppHost.launch()
        rule.onNodeWithContentDescription("設定").performClick()
        // back1 starts at 5, the lowest value, so its minus is disabled; + raises it to 10.
        rule.onAllNodesWithText("−")[0].assertIsNotEnabled()
        rule.onAllNodesWithText("+")[0].performClick()
        assertEquals(10, app.settings.values.value.back1)
        // The fourth + belongs to forward2. 55 plus 5 reaches 60, the top of the range, which
        // disables the button.
        rule.onAllNodesWithText("+")[3].performClick()
        assertEquals(60, app.settings.values.value.forward2)
        rule.onAllNodesWithText("+")[3].assertIsNotEnabled()
        // Read through a new Settings to show that the screen's change was saved.
        assertEquals(10, Settings(app).values.value.back1)
    }

    @Test
    fun themeChoiceAppliesToTheActivity() {
        val scenario = AppHost.launch()
        rule.onNodeWithContentDescription("設定").performClick()
        rule.onNodeWithText("ダーク").performScrollTo().performClick()
        assertEquals(ThemeMode.DARK, app.settings.values.value.theme)
        // Waits for the theme change to be applied before reading the window's status bar
        // appearance.
        rule.waitForIdle()
        scenario.onActivity { a ->
            assertFalse(WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars)
        }
        rule.onNodeWithText("ライト").performScrollTo().performClick()
        rule.waitForIdle()
        scenario.onActivity { a ->
            assertTrue(WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars)
        }
    }
}
