/*
 * Holds the user's choices as one immutable Values snapshot in a StateFlow, loaded from the
 * "settings" SharedPreferences at construction. update replaces the snapshot and saves it as JSON,
 * so every choice survives a restart.
 */
package gartario.audio.play

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class Settings(context: Context) {
    @Serializable
    data class Values(
        val theme: ThemeMode = ThemeMode.SYSTEM,
        /** 0: imported files, 1: device audio. */
        val tab: Int = 0,
        val sort: SortType = SortType.NAME,
        val hidePlayed: Boolean = false,
        val autoLoop: Boolean = false,
        val speedForAll: Boolean = false,
        val defaultSpeed: Float = 1.0f,
        val pitchForAll: Boolean = false,
        /** Semitones. */
        val defaultPitch: Int = 0,
        /** Skip lengths in seconds, within SkipSeconds' range. */
        val back1: Int = 5,
        val back2: Int = 15,
        val forward1: Int = 5,
        val forward2: Int = 15,
    )

    // The same file LegacyMigration keeps its done flag in.
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    // A missing or unreadable saved value starts from the defaults.
    private val _values = MutableStateFlow(
        runCatching { json.decodeFromString<Values>(prefs.getString(KEY, null)!!) }.getOrDefault(Values())
    )
    val values: StateFlow<Values> = _values

    fun update(f: (Values) -> Values) {
        _values.update(f)
        prefs.edit().putString(KEY, json.encodeToString(_values.value)).apply()
    }

    private companion object {
        const val KEY = "values"
    }
}
