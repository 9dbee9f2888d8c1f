package gartario.audio.play

/** One legacy record: seek position, completion flag, playback settings and ranges. */
data class LegacyRecord(
    val seekMs: Long,
    val isComplete: Boolean,
    val speedPercent: Int?,
    val key: Int?,
    val customSpeed: Boolean,
    val customKey: Boolean,
    val ranges: List<Pair<Long, Long>>,
)
