/*
 * Supplies the colors the UI draws with. The constructor takes the mode-dependent tones and the
 * isDark flag, while the body fixes the accent text, loop, label, chip, deck, lamp and cassette
 * colors to the same values in every instance.
 */
package gartario.audio.play.ui

import androidx.compose.ui.graphics.Color

/**
 * Generated equals, copy and toString cover only constructor parameters, so the body colors cannot
 * be changed through copy.
 */
data class Palette(
    val isDark: Boolean,
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val keyShadow: Color,
    val accent: Color,
    val accentShadow: Color,
    val dangerText: Color,
) {
    // Text color on accent/loop: white in both modes.
    val onAccent: Color = Color.White

    // Loop and label tones (same in both modes).
    val loop: Color = Color(0xFFE0561B)
    val loopShadow: Color = Color(0xFF9A3A12)
    val label: Color = Color(0xFFF2C14E)

    // Chip/deck tones (same in both modes).
    val chip: Color = Color(0xFF1C1B19)
    /**
     * This repeats the label value as a separate literal, so editing one leaves the other
     * unchanged.
     */
    val chipText: Color = Color(0xFFF2C14E)
    val deck: Color = Color(0xFF1C1B19)
    val deckInner: Color = Color(0xFF2B2A27)
    val deckText: Color = Color(0xFFD8D5CD)
    val tapeBrown: Color = Color(0xFF5A3A22)
    val lampOn: Color = Color(0xFFFF6A2B)
    val lampOff: Color = Color(0xFF55524B)

    // Paper color for the cassette label.
    val cassetteLabel: Color = Color(0xFFF7F5F0)
}
