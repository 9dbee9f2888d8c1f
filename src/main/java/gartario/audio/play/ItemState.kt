/*
 * Serializable per-item playback state; the defaults describe an unplayed item at position zero,
 * with no overrides, no loops and no active loop.
 */
package gartario.audio.play

import kotlinx.serialization.Serializable

@Serializable
data class ItemState(
    val positionMs: Long = 0L,
    val played: Boolean = false,
    /** 自定变速；null=未自定。 */
    val speed: Float? = null,
    /** 自定音调；null=未自定。 */
    val pitch: Int? = null,
    val loops: List<Loop> = emptyList(),
    val activeLoop: Int? = null,
    /** 最近播放时间。 */
    val lastPlayedAt: Long = 0L,
)
