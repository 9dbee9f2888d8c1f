package gartario.audio.play

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the app starts as Android starts it and shows the list screen. Prints its texts. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsOnTheListScreen() {
        AppHost.launch()
        rule.onNodeWithText("AudioReplay").assertExists()
        rule.onNodeWithText("右上の＋から", substring = true).assertExists()
        rule.onNodeWithText("音声を取り込む").assertExists()
        AppHost.texts(rule).forEach { println("screen: $it") }
    }
}
