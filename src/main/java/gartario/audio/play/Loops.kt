/*
 * Turns two marks into an ordered, clamped loop and shifts its ends while preserving the minimum
 * length. It also keeps an active loop index aligned after removals and decides when playback
 * seeks back to the start.
 */
package gartario.audio.play

/** App rules and arithmetic for AB loops. */
object Loops {
    /** App-wide floor on loop length. */
    const val MIN_LENGTH_MS = 500L

    /**
     * The loop between [a] and [b] (either order), clamped to `[0, durationMs]`
     * when the duration is known; null if it would end up shorter than
     * [MIN_LENGTH_MS].
     */
    fun make(a: Long, b: Long, durationMs: Long): Loop? {
        // Marks may come in either order; negatives clamp to 0.
        val start = minOf(a, b).coerceAtLeast(0L)
        val end = maxOf(a, b).let { if (durationMs > 0) it.coerceAtMost(durationMs) else it }
        // The check runs after clamping, so a=1900, b=2600 with duration 2000 leaves 100 ms and
        // returns null.
        if (end - start < MIN_LENGTH_MS) return null
        return Loop(startMs = start, endMs = end)
    }

    /**
     * Moves one end of [loop] by [deltaMs] (clamped): the start stays within
     * `[0, end - MIN]`, the end within `[start + MIN, duration]`. [durationMs]
     * of <= 0 leaves the end unbounded above.
     */
    fun nudge(loop: Loop, moveStart: Boolean, deltaMs: Long, durationMs: Long): Loop =
        if (moveStart) {
            // Example: start 1000, end 1800, delta +600 clamps start to 1300, keeping 500 ms.
            loop.copy(startMs = (loop.startMs + deltaMs).coerceIn(0L, loop.endMs - MIN_LENGTH_MS))
        } else {
            // An unknown duration (0 or negative) leaves the end free to grow.
            val high = if (durationMs > 0) durationMs else Long.MAX_VALUE
            loop.copy(endMs = (loop.endMs + deltaMs).coerceIn(loop.startMs + MIN_LENGTH_MS, high))
        }

    /**
     * Active-index bookkeeping for a loop [removed]: null if it was the active
     * loop, down-shifted past it if below it, unchanged if above it.
     */
    fun activeAfterRemove(active: Int?, removed: Int): Int? =
        when {
            active == null -> null
            active == removed -> null
            // Example: active 3, removed 1 gives 2, still pointing at the same loop.
            active > removed -> active - 1
            else -> active
        }

    /**
     * What an active loop should do at [positionMs]: null to keep playing
     * (inside the loop, or before its start by under a second), or the target
     * to seek to for a wrap, which is [Loop.startMs].
     */
    fun wrapTarget(loop: Loop, positionMs: Long): Long? =
        if (positionMs >= loop.endMs || positionMs < loop.startMs - 1000) loop.startMs else null
}
