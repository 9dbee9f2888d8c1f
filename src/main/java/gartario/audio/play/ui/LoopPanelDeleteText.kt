/*
 * Shows the delete label in the palette's danger colour, and can be called only inside a RowScope.
 */
package gartario.audio.play.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LoopPanelDeleteText(p: Palette) {
    Text("削除", color = p.dangerText)
}
