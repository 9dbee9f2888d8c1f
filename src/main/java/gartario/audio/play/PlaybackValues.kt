/*
 * Ranges, clamping and labels for playback speed (a factor) and key (semitones), shared by the
 * player, the list rows and the legacy conversion.
 */
package gartario.audio.play

import java.util.Locale
import kotlin.math.pow

object PlaybackValues {
    const val MIN_SPEED = 0.5f
    const val MAX_SPEED = 2.0f
    const val MIN_PITCH = -12
    const val MAX_PITCH = 12

    fun clampSpeed(v: Float): Float = v.coerceIn(MIN_SPEED, MAX_SPEED)

    fun clampPitch(v: Int): Int = v.coerceIn(MIN_PITCH, MAX_PITCH)

    /** The pitch factor Media3 takes: 2^(n/12), so +12 doubles it and 0 gives exactly 1. */
    fun pitchFactor(semitones: Int): Float = 2.0.pow(semitones / 12.0).toFloat()

    /** Two decimals at most, trailing zeros dropped: "1.25x", "1.5x", "1x". */
    fun speedLabel(v: Float): String =
        String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.') + "x"

    /** Signed: "+2", "-3", "0". */
    fun pitchLabel(n: Int): String = if (n > 0) "+$n" else "$n"
}
