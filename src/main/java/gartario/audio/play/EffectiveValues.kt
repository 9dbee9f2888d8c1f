/*
 * Pure helpers that choose the speed and pitch to play an item with, from global settings and its
 * optional per-item state.
 */
package gartario.audio.play

/** Resolve effective speed/pitch for an item: "apply to all" routes reads to the global
 *  default, discarding per-item values without deleting them. */
object EffectiveValues {
    /**
     * Example: with speedForAll false and no state, this gives 1.0f.
     */
    fun speed(settings: Settings.Values, state: ItemState?): Float =
        if (settings.speedForAll) settings.defaultSpeed else (state?.speed ?: 1.0f)

    fun pitch(settings: Settings.Values, state: ItemState?): Int =
        if (settings.pitchForAll) settings.defaultPitch else (state?.pitch ?: 0)
}
