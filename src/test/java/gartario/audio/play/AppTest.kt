/*
 * Base class for tests that run through the whole app: each subclass calls AppHost.launch itself,
 * and the rule attaches to whatever activity that starts.
 */
package gartario.audio.play

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith

/** A test through the running app: a compose rule over whatever AppHost.launch starts. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
abstract class AppTest(effectContext: CoroutineContext = EmptyCoroutineContext) {
    /**
     * effectContext is passed on to the rule, so a subclass can choose the coroutine context that
     * effects run in.
     */
    @get:Rule val rule = createEmptyComposeRule(effectContext)
    val app: App get() = AppHost.app

    /**
     * This runs after every test, failed ones too.
     */
    @After fun stopApp() = AppHost.stop()
}
