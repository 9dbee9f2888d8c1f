package gartario.audio.play

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** The app starts as Android starts it and shows the list screen. Prints its texts. */
class StartTest : AppTest() {

    @Test
    fun startsOnTheListScreen() {
        AppHost.launch()
        rule.onNodeWithText("AudioReplay").assertExists()
        rule.onNodeWithText("右上の＋から", substring = true).assertExists()
        rule.onNodeWithText("音声を取り込む").assertExists()
        AppHost.texts(rule).forEach { println("screen: $it") }
    }
}
