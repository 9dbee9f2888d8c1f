/*
 * Converts a legacy record to ItemState, keeping only valid loops and the speed or pitch values
 * that are flagged as custom.
 */
package gartario.audio.play

/** 旧记录 [LegacyRecord] → [ItemState]。 */
object LegacyConvert {
    fun toState(r: LegacyRecord, durationMs: Long): ItemState {
        val loops = buildList {
            for ((start, stop) in r.ranges) {
                // Ranges that end at or before zero, or that do not end after their start, are
                // skipped, as are any that Loops.make rejects.
                if (stop <= 0 || stop <= start) continue
                val lp = Loops.make(start, stop, durationMs) ?: continue
                add(lp)
            }
        }
        // 只有"未听完"才继承续播进度；已听完 → 0
        val pos = if (r.isComplete) 0L else r.seekMs.coerceAtLeast(0L)
        // Speed percent becomes a factor before clamping, e.g. 150 → 1.5; activeLoop always starts
        // unset.
        return ItemState(
            positionMs = pos,
            played = r.isComplete,
            speed = if (r.customSpeed && r.speedPercent != null && r.speedPercent > 0)
                PlaybackValues.clampSpeed(r.speedPercent / 100f) else null,
            pitch = if (r.customKey && r.key != null) PlaybackValues.clampPitch(r.key) else null,
            loops = loops,
            activeLoop = null,
        )
    }
}
