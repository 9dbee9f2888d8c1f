/*
 * Builds text styles from a size and a weight, so callers pick a role (display, number or body)
 * instead of building TextStyle by hand.
 */
package gartario.audio.play.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object T {
    /**
     * Reads the palette from the composition local, so it works only during composition.
     */
    val p: Palette @Composable get() = LocalPalette.current

    /**
     * When bold is false the weight becomes Medium, not Normal, and letter spacing stays at 0.5sp.
     */
    fun display(size: TextUnit, bold: Boolean = true): TextStyle =
        TextStyle(
            fontSize = size, fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            fontFamily = FontFamily.SansSerif, letterSpacing = 0.5.sp
        )

    /**
     * Monospace gives every digit the same width, so changing times do not shift the layout.
     */
    fun number(size: TextUnit, weight: FontWeight = FontWeight.SemiBold): TextStyle =
        TextStyle(fontSize = size, fontWeight = weight, fontFamily = FontFamily.Monospace)

    fun body(size: TextUnit, weight: FontWeight = FontWeight.Normal): TextStyle =
        TextStyle(fontSize = size, fontWeight = weight)
}
