package gartario.audio.play

/** The sleep timer's range, in minutes; the player screen's choices fall inside it. */
object SleepTimerValues {
    const val MIN_MINUTES = 1
    const val MAX_MINUTES = 120

    fun clamp(minutes: Int): Int = minutes.coerceIn(MIN_MINUTES, MAX_MINUTES)
}
