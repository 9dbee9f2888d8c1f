package gartario.audio.play

/**
 * Immutable record of one imported audio file; path is optional and defaults to null.
 */
data class AudioItem(
    val key: String,
    val uri: String,
    val fileName: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val addedAt: Long,
    val path: String? = null
)
