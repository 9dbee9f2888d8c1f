/*
 * Formats playback times as text, clamping negative input to zero.
 */
package gartario.audio.play

/** 再生時刻の表示整形。 */
object TimeFormat {

    /** 残り時間を秒単位に切り上げて m:ss、1 時間以上は h:mm:ss で表す。 */
    fun remaining(ms: Long): String {
        // Adding 999 rounds up, so 1001 ms becomes 2 s and a partial second still shows.
        val totalSec = ((ms.coerceAtLeast(0L) + 999) / 1000)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s)
        else "%d:%02d".format(m, s)
    }

    fun hms(ms: Long): String {
        // Truncates to whole seconds and always pads hours to two digits.
        val totalSec = ms.coerceAtLeast(0L) / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }
}
