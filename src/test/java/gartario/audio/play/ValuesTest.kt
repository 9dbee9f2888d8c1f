/*
 * Unit tests of LegacyConvert and PlaybackValues. Old records store speed as a percent and key in
 * semitones. Conversion divides the speed by 100, clamps both values into PlaybackValues' limits,
 * and keeps them only when the record's custom flags are set.
 */
package gartario.audio.play

import org.junit.Assert.assertEquals
import org.junit.Test

/** The speed and key rules that opening an item and converting legacy records rest on. */
class ValuesTest {
    private fun record(speedPercent: Int?, key: Int?, custom: Boolean = true) =
        LegacyRecord(5_000, false, speedPercent, key, custom, custom, listOf(0L to 300L, 1_000L to 4_000L))

    @Test
    fun legacyRecordsBecomeClampedSpeedAndKey() {
        assertEquals(ItemState(positionMs = 5_000, speed = 1.5f, pitch = 3, loops = listOf(Loop(1_000, 4_000))),
            LegacyConvert.toState(record(150, 3), 60_000))
        val high = LegacyConvert.toState(record(400, 20), 60_000)
        assertEquals(PlaybackValues.MAX_SPEED to PlaybackValues.MAX_PITCH, high.speed to high.pitch)
        val low = LegacyConvert.toState(record(10, -20), 60_000)
        assertEquals(PlaybackValues.MIN_SPEED to PlaybackValues.MIN_PITCH, low.speed to low.pitch)
        val plain = LegacyConvert.toState(record(150, 3, custom = false), 60_000)
        assertEquals(null to null, plain.speed to plain.pitch)
    }

    @Test
    fun keyIsInSemitonesAndLabelsAreShort() {
        assertEquals(1f, PlaybackValues.pitchFactor(0))
        // pitchFactor is 2^(semitones/12), so +12 doubles and -12 halves. The tolerance absorbs
        // float rounding.
        assertEquals(2f, PlaybackValues.pitchFactor(12), 1e-6f)
        assertEquals(0.5f, PlaybackValues.pitchFactor(-12), 1e-6f)
        // Labels drop trailing zeros, so 1.0 shows as 1x and 0.50 as 0.5x.
        assertEquals(listOf("1.25x", "1.5x", "1x", "0.5x"), listOf(1.25f, 1.5f, 1f, 0.5f).map(PlaybackValues::speedLabel))
        assertEquals(listOf("+2", "-3", "0"), listOf(2, -3, 0).map(PlaybackValues::pitchLabel))
    }
}
