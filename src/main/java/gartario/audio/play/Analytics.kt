/*
 * Records app usage events and uploads them in the background as a JSON batch. Every public event
 * method goes through send, which does nothing until init has stored the preferences. send then
 * launches an IO coroutine that builds the batch under a mutex and posts it. buildEvents keeps a
 * persistent client id and a session id, and adds first-open and session-start events in front of
 * the requested one when they apply. Any exception is swallowed by runCatching, so callers never
 * see failures.
 */
package gartario.audio.play

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object Analytics {
    private const val MEASUREMENT_ID = "YOUR_MEASUREMENT_ID"
    private const val API_SECRET = "YOUR_API_SECRET"
    private const val APP = "audioreplay"
    private const val ENDPOINT = "https://www.google-analytics.com/mp/collect"
    /**
     * 30 minutes, or 1,800,000 ms; because every event pushes the expiry forward, this acts as an
     * idle timeout, not a fixed session length.
     */
    private const val SESSION_TTL_MS = 30L * 60 * 1000

    private lateinit var prefs: SharedPreferences
    /**
     * The scope is never cancelled, and the SupervisorJob keeps one failed upload from cancelling
     * later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes the read-modify-write of the session keys, so two simultaneous events cannot both
     * see an expired session and each emit session_start.
     */
    private val lock = Mutex()

    /**
     * Must run before any event is sent; App.onCreate calls it first.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("ga4", Context.MODE_PRIVATE)
    }

    private const val VERSION = "android-audioreplay-2.0.1"

    fun appOpen() = send("app_open")
    fun fileImported(count: Int) = send("file_imported", mapOf("count" to count))
    fun playStart() = send("play_start")
    fun loopAdded() = send("loop_added")
    fun speedChanged(value: Float) = send("speed_changed", mapOf("value" to value.toDouble()))
    fun pitchChanged(value: Int) = send("pitch_changed", mapOf("value" to value))
    fun sleepTimerSet(minutes: Int) = send("sleep_timer_set", mapOf("minutes" to minutes))
    fun promoShown() = send("promo_shown")
    fun promoClick() = send("promo_click")

    private fun send(name: String, params: Map<String, Any> = emptyMap()) {
        // Events sent before init are dropped, not queued.
        if (!::prefs.isInitialized) return
        scope.launch {
            runCatching {
                // Only the session bookkeeping is serialized; the upload runs outside the lock.
                val events = lock.withLock {
                    buildEvents(name, params)
                }
                post(events)
            }
        }
    }

    private fun buildEvents(name: String, params: Map<String, Any>): List<Pair<String, Map<String, Any>>> {
        val now = System.currentTimeMillis()
        // A missing clientId key means first open. apply updates the in-memory preferences at
        // once, so the next call already sees the id.
        val isFirstOpen = !prefs.contains("clientId")
        if (isFirstOpen) {
            prefs.edit().putString("clientId", UUID.randomUUID().toString()).apply()
        }
        val storedSession = prefs.getString("sessionId", null)
        val expiresAt = prefs.getLong("sessionExpiry", 0L)
        // Example: if the expiry is T, an event at T minus 1 reuses the session, while an event at
        // T starts a new one.
        val newSession = storedSession == null || now >= expiresAt
        // A new session id is the start time in whole epoch seconds, for example now = 5,000,999
        // ms gives "5000".
        val sessionId = if (newSession) (now / 1000).toString() else storedSession!!
        prefs.edit().putString("sessionId", sessionId).putLong("sessionExpiry", now + SESSION_TTL_MS).apply()

        val events = mutableListOf<Pair<String, Map<String, Any>>>()
        if (isFirstOpen) events.add("android_first_open" to emptyMap())
        if (newSession) events.add("session_start" to emptyMap())
        events.add(name to params)

        // Common fields are added to every event; on a key clash the common value wins because it
        // is on the right of the plus.
        return events.map { (eventName, eventParams) ->
            eventName to (eventParams + mapOf(
                "platform" to "android",
                "app" to APP,
                "version" to VERSION,
                "session_id" to sessionId,
                "engagement_time_msec" to 100
            ))
        }
    }

    private fun post(events: List<Pair<String, Map<String, Any>>>) {
        // The id was written in buildEvents before this runs, so it is normally present.
        val clientId = prefs.getString("clientId", "")!!
        val body = JSONObject()
            .put("client_id", clientId)
            .put("events", JSONArray(events.map { (name, params) ->
                JSONObject().put("name", name).put("params", JSONObject(params))
            }))

        val url = URL("$ENDPOINT?measurement_id=$MEASUREMENT_ID&api_secret=$API_SECRET")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading the response code makes the request complete; the status itself is ignored.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
