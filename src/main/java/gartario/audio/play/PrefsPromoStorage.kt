package gartario.audio.play

import android.content.Context

/** Keeps the cross-promo's listening time and shown flag in SharedPreferences across restarts. */
class PrefsPromoStorage(context: Context) {
    private val prefs = context.getSharedPreferences("promo", Context.MODE_PRIVATE)

    var listenedMs: Long
        get() = prefs.getLong("listenedMs", 0L)
        set(v) = prefs.edit().putLong("listenedMs", v).apply()

    var shown: Boolean
        get() = prefs.getBoolean("shown", false)
        set(v) = prefs.edit().putBoolean("shown", v).apply()
}
