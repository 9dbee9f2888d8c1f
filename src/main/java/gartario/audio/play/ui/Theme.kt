/*
 * Sets up the app's theme and three small styled building blocks. AudioReplayTheme picks the light
 * or dark palette, publishes it through LocalPalette, and builds a Material3 color scheme from the
 * same palette so Material components and these widgets agree. DeckKey, Chip and Card all get
 * their colors from the palette. Keys and cards look raised because a rounded slab in a shadow
 * color is drawn offset below the shape, with bottom padding reserved so the slab stays inside the
 * layout bounds.
 */
package gartario.audio.play.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val LightPalette = Palette(
    false,
    Color(0xFFD5D3CD), Color(0xFFECEAE5), Color(0xFFC3C0B8),
    Color(0xFF1C1B19), Color(0xFF45433E), Color(0xFFB3B0A8),
    Color(0xFF9C998F), Color(0xFF2C6667), Color(0xFF1B4243),
    Color(0xFFB23A1B),
)

val DarkPalette = Palette(
    true,
    Color(0xFF121211), Color(0xFF2E2D2A), Color(0xFF3C3A36),
    Color(0xFFECEAE5), Color(0xFFB3B0A8), Color(0xFF45433E),
    Color(0xFF0C0C0B), Color(0xFF4E9A9B), Color(0xFF0C0C0B),
    Color(0xFFFF7A55),
)

/**
 * Static local: any reader outside an AudioReplayTheme provider gets LightPalette, and changing
 * the provided value recomposes the whole subtree instead of tracking individual reads.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

@Composable
fun AudioReplayTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val p = if (darkTheme) DarkPalette else LightPalette
    // Both branches set the same five palette roles; the dark or light base only decides the
    // defaults for every role left unspecified.
    val scheme = if (darkTheme) {
        darkColorScheme(primary = p.accent, background = p.bg, onBackground = p.text, surface = p.surface, onSurface = p.text)
    } else {
        lightColorScheme(primary = p.accent, background = p.bg, onBackground = p.text, surface = p.surface, onSurface = p.text)
    }
    // The provider wraps MaterialTheme so content can read both the palette and the Material
    // scheme.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

@Composable
fun DeckKey(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: KeyKind = KeyKind.PLAIN,
    enabled: Boolean = true,
    cornerRadius: Dp = 8.dp,
    textStyle: TextStyle = T.body(14.sp, FontWeight.Bold),
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    content: @Composable (() -> Unit)? = null,
) {
    val p = T.p
    // The kind picks background, foreground and shadow together; SELECTED has a null shadow, so it
    // gets no slab and no reserved bottom space.
    val (bg, fg, shadow) = when (kind) {
        KeyKind.PLAIN -> Triple(p.surface, p.text, p.keyShadow)
        KeyKind.SELECTED -> Triple(p.accent, p.onAccent, null)
        KeyKind.PRIMARY -> Triple(p.accent, p.onAccent, p.accentShadow)
        KeyKind.LOOP -> Triple(p.loop, p.chip, p.loopShadow)
        KeyKind.DANGER -> Triple(p.surface, p.dangerText, p.keyShadow)
    }
    Box(
        modifier = modifier
            .padding(bottom = if (shadow != null) 3.dp else 0.dp)
            .drawBehind {
                // When disabled, the 3dp stays reserved but nothing is drawn, so toggling enabled
                // never shifts the layout.
                if (shadow != null && enabled) {
                    drawRoundRect(
                        color = shadow,
                        topLeft = Offset(0f, 3.dp.toPx()),
                        size = size,
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(cornerRadius.toPx()),
                    )
                }
            }
            .clip(RoundedCornerShape(cornerRadius))
            .background(if (!enabled) p.surface2 else bg)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // When a content lambda is given, it replaces the label entirely and label is ignored.
        if (content != null) content() else Text(
            text = label,
            color = if (!enabled) p.muted.copy(alpha = 0.7f) else fg,
            maxLines = 1,
            style = textStyle,
        )
    }
}

@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    bg: Color? = null,
    fg: Color? = null,
) {
    val p = T.p
    // When bg or fg is null, the chip falls back to the palette's chip colors.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(bg ?: p.chip)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = fg ?: p.chipText,
        style = T.number(12.sp, FontWeight.Bold),
    )
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val p = T.p
    Column(
        modifier = modifier
            // reserve 2dp below for the offset shadow slab
            .padding(bottom = 2.dp)
            .drawBehind {
                // Unlike DeckKey, the card's slab is always drawn, at 60% alpha and offset 2dp,
                // with the same 12dp radius as the clip.
                drawRoundRect(
                    color = p.keyShadow.copy(alpha = 0.6f),
                    topLeft = Offset(0f, 2.dp.toPx()),
                    size = size,
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(12.dp.toPx()),
                )
            }
            .clip(RoundedCornerShape(12.dp))
            .background(p.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}
