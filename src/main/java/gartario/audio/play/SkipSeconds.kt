package gartario.audio.play

/** The range of the skip keys' lengths, in seconds. */
object SkipSeconds {
    const val MIN = 5
    const val MAX = 60

    fun clamp(seconds: Int): Int = seconds.coerceIn(MIN, MAX)
}
