/*
 * Decides when the cross-promo sheet shows. Playing time is counted for the item that
 * startOrResume named; once THRESHOLD_MS has added up, consumeShouldShow answers true one time and
 * never again, also after a restart.
 */
package gartario.audio.play

class PromoManager(private val storage: PrefsPromoStorage) {
    private var currentKey: String? = null

    fun startOrResume(key: String) {
        currentKey = key
    }

    /** Adds [ms] of playing time when [key] is the item being counted, until the sheet is due. */
    fun accumulate(ms: Long, key: String) {
        if (storage.shown || key != currentKey || storage.listenedMs >= THRESHOLD_MS) return
        storage.listenedMs += ms
    }

    fun consumeShouldShow(): Boolean {
        if (storage.shown || storage.listenedMs < THRESHOLD_MS) return false
        storage.shown = true
        return true
    }

    companion object {
        /** Ten minutes of listening. */
        const val THRESHOLD_MS = 10L * 60 * 1000
    }
}
