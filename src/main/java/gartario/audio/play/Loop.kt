package gartario.audio.play

import kotlinx.serialization.Serializable

/** An A-B section, looped from [startMs] to [endMs]. */
@Serializable
data class Loop(
    val startMs: Long,
    val endMs: Long,
)
