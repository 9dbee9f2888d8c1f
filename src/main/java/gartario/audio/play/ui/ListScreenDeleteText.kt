/*
 * Supplies the delete button's label as a composable row-content lambda, so it fits slots that
 * expect RowScope content.
 */
package gartario.audio.play.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the delete button, drawn in the palette's danger color.
internal class ListScreenDeleteText(private val p: Palette) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("削除", color = p.dangerText)
    }
}
