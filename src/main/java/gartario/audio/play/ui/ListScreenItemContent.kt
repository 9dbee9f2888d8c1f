/*
 * Draws one row of the audio list. Given an index, it reads the item, its saved per-item state,
 * the effective speed and pitch, and whether it is the item now playing. It then hands these to
 * ItemRow together with tap and long-press handlers. The State values are read inside the
 * composable, so the row recomposes when settings, item states or the UI state change.
 */
package gartario.audio.play.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import gartario.audio.play.App
import gartario.audio.play.AudioItem
import gartario.audio.play.EffectiveValues
import gartario.audio.play.ItemState
import gartario.audio.play.PlayerHub
import gartario.audio.play.Settings

@OptIn(ExperimentalFoundationApi::class)
internal class ListScreenItemContent(private val items: List<AudioItem>, private val settings: State<Settings.Values>, private val app: App, private val openPlayer: () -> Unit, private val states: State<Map<String, ItemState>>, private val ui: State<PlayerHub.UiState>, private val deleting: MutableState<AudioItem?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val item = items[idx]
        // This is null when the map has no entry for the item's key.
        val state = states.value[item.key]
        // Speed and pitch are derived from both the global settings and this item's own state.
        val speed = EffectiveValues.speed(settings.value, state)
        val pitch = EffectiveValues.pitch(settings.value, state)
        // The match is by key, not identity; a null playing item marks no row.
        val playing = ui.value.item?.key == item.key
        // Long press asks for deletion (first tab only), tap plays the item and opens the player.
        ItemRow(item, state, speed, pitch, playing, Modifier.combinedClickable(onLongClick = {
            if (settings.value.tab == 0) {
                // Only records the item in shared state; nothing is deleted here.
                deleting.value = item
            }
        }, onClick = {
            // The hub is opened on the item before the player screen is shown.
            app.hub.open(item)
            openPlayer()
        }))
    }
}
