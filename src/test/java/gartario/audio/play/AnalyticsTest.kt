/*
 * Tests the analytics sender over a fake https layer. A process-wide URL stream handler gives
 * every https connection to Network, which puts each posted body, or a refusal while offline, into
 * one shared queue. The test reads that queue in order: the first batch's event names and client
 * id, an offline post that fails without throwing, and a later post that keeps the first session
 * id.
 */
package gartario.audio.play

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Events go out in one batch per send; a post that fails stays quiet. */
@RunWith(AndroidJUnit4::class)
class AnalyticsTest {
    /** Stands in for the network: takes each https post's body, or refuses it while offline. */
    class Network(url: URL) : HttpURLConnection(url) {
        private val body = ByteArrayOutputStream()
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getOutputStream(): OutputStream {
            // The refusal is queued before the throw, so next() can see the attempt even though no
            // body is written.
            if (offline) throw IOException("offline").also { posts.put("refused") }
            return body
        }
        /**
         * The body is queued only when the sender reads the status code, so a post shows up after
         * it is complete; 204 is a success status with no content.
         */
        override fun getResponseCode(): Int = 204.also { posts.put(body.toString("UTF-8")) }
    }

    companion object {
        /**
         * These are shared by every Network instance; the blocking queue lets next() wait for
         * posts made on any thread.
         */
        val posts = LinkedBlockingQueue<String>()
        @Volatile var offline = false

        init {
            // The JVM accepts a stream handler factory only once, so it is installed in the
            // companion's init, which runs once per class load; returning null leaves other
            // protocols to their default handlers.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = Network(u)
                }
            }
        }
    }

    /**
     * The `!!` turns a five-second wait with no post into a test failure.
     */
    private fun next(): String = posts.poll(5, TimeUnit.SECONDS)!!
    private fun names(body: String) = JSONObject(body).getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it).getString("name") } }

    @Test
    fun eventsArePostedInBatchesAndAFailedPostStaysQuiet() {
        val prefs = ApplicationProvider.getApplicationContext<App>().getSharedPreferences("ga4", Context.MODE_PRIVATE)
        Analytics.appOpen()
        val first = next()
        assertEquals(listOf("android_first_open", "session_start", "app_open"), names(first))
        assertEquals(prefs.getString("clientId", null), JSONObject(first).getString("client_id"))

        offline = true
        // Analytics.loopAdded() runs while offline: its post is refused and no exception reaches
        // the test.
        Analytics.loopAdded()
        assertEquals("refused", next())
        offline = false
        Analytics.playStart()
        val later = next()
        // Only play_start is in the next batch, so the refused loopAdded event is not sent again.
        assertEquals(listOf("play_start"), names(later))
        val session = { body: String -> JSONObject(body).getJSONArray("events").getJSONObject(0).getJSONObject("params").getString("session_id") }
        assertEquals(session(first), session(later))
    }
}
