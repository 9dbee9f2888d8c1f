/*
 * Unit tests of the plain helpers behind the list, the loops, imported file names and time labels,
 * with no app or UI running. Each assertion is a worked case whose numbers sit on a boundary: ties
 * broken by another field, loops clamped into the file, indexes shifted after a removal, and
 * roundings that differ between the two time formats.
 */
package gartario.audio.play

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under the list, the loops and the times the screens show. */
class RulesTest {
    private fun item(name: String, title: String = name, added: Long = 0) =
        AudioItem("file:$name", "file:///$name", name, title, "", "", 60_000, added)

    @Test
    fun sortOrdersAndTheHidePlayedFilter() {
        val items = listOf(item("c.mp3", "b"), item("a.mp3", "B"), item("b.mp3", "a"), item("d.mp3"))
        val states = mapOf(
            "file:a.mp3" to ItemState(played = true, lastPlayedAt = 30),
            "file:b.mp3" to ItemState(positionMs = 5_000, lastPlayedAt = 10),
            "file:c.mp3" to ItemState(lastPlayedAt = 20),
        )
        fun order(sort: SortType, hide: Boolean = false) = Sorting.apply(items, states, sort, hide).map { it.fileName }
        // TITLE order: title "a" comes first. "B" and "b" tie when case is ignored and fall to
        // file name order, a.mp3 before c.mp3; d.mp3 comes last.
        assertEquals(listOf("b.mp3", "a.mp3", "c.mp3", "d.mp3"), order(SortType.TITLE))
        // RECENT orders by lastPlayedAt, 30, 20 then 10, and d.mp3, which has no state, comes
        // last.
        assertEquals(listOf("a.mp3", "c.mp3", "b.mp3", "d.mp3"), order(SortType.RECENT))
        // STATUS puts the in-progress b.mp3 first, then the unstarted c.mp3 and d.mp3, and the
        // played a.mp3 last.
        assertEquals(listOf("b.mp3", "c.mp3", "d.mp3", "a.mp3"), order(SortType.STATUS))
        // Hiding played items drops a.mp3 from the NAME order.
        assertEquals(listOf("b.mp3", "c.mp3", "d.mp3"), order(SortType.NAME, hide = true))
    }

    @Test
    fun loopsKeepTheirMinimumLengthInsideTheFile() {
        // make orders the two ends, so (2000, 1000) gives Loop(1000, 2000).
        assertEquals(Loop(1_000, 2_000), Loops.make(2_000, 1_000, 0))
        // In a 2000 ms file, 1900 to 2600 clamps to 1900 to 2000, only 100 ms, under the minimum,
        // so the result is null.
        assertNull(Loops.make(1_900, 2_600, 2_000))
        // -300 clamps to 0 and 2600 to the 2000 duration.
        assertEquals(Loop(0, 2_000), Loops.make(-300, 2_600, 2_000))
        // Moving the start by 600 to 1600 would leave 200 ms, so it stops at 1300, 500 ms before
        // the end.
        assertEquals(Loop(1_300, 1_800), Loops.nudge(Loop(1_000, 1_800), true, 600, 5_000))
        // Moving the end by 1000 would reach 5800, so it is capped at the 5000 duration.
        assertEquals(Loop(1_000, 5_000), Loops.nudge(Loop(1_000, 4_800), false, 1_000, 5_000))
        // Removing the active loop clears it, a later active index shifts down by one, and an
        // earlier one stays.
        assertNull(Loops.activeAfterRemove(1, 1))
        assertEquals(2, Loops.activeAfterRemove(3, 1))
        assertEquals(1, Loops.activeAfterRemove(1, 2))
        // wrapTarget returns the start once the position reaches the end or lies before the start,
        // and null while inside the loop.
        assertEquals(1_000L, Loops.wrapTarget(Loop(1_000, 2_000), 2_000))
        assertNull(Loops.wrapTarget(Loop(1_000, 2_000), 500))
        assertEquals(1_500L, Loops.wrapTarget(Loop(1_500, 2_500), 0))
    }

    @Test
    fun importedNamesAreCleanAndUnique() {
        // Trims the name, replaces ':' with '_', and falls back to "audio" when the name is blank.
        assertEquals("a_b", FileNames.sanitize(" a:b "))
        assertEquals("audio", FileNames.sanitize("  "))
        val taken = setOf("song.mp3", "song (2).mp3", ".mp3")
        // song (2).mp3 is taken, so numbering goes on to (3). .mp3 has no base name, so its suffix
        // goes at the end.
        assertEquals("song (3).mp3", FileNames.unique("song.mp3") { it in taken })
        assertEquals(".mp3 (2)", FileNames.unique(".mp3") { it in taken })
        assertEquals("new.mp3", FileNames.unique("new.mp3") { it in taken })
    }

    @Test
    fun timesAreShownRoundedTheirOwnWay() {
        // remaining rounds up, so 1001 ms shows as 0:02, and an hour field appears at one hour.
        // hms truncates 1999 to one second and shows a negative time as zero.
        assertEquals("0:02", TimeFormat.remaining(1_001))
        assertEquals("1:00:00", TimeFormat.remaining(3_600_000))
        assertEquals("00:00:01", TimeFormat.hms(1_999))
        assertEquals("00:00:00", TimeFormat.hms(-5))
    }
}
