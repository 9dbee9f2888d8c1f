/*
 * Draws one saved loop's controls: a key that selects or clears the loop, its start and end times,
 * a delete key, and then nudge rows labelled A and B, with a hint shown while the loop is not
 * active. Every action calls app.hub with the index i, so i must match the hub's loop list.
 */
package gartario.audio.play.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.audio.play.App
import gartario.audio.play.Loop
import gartario.audio.play.TimeFormat

@Composable
internal fun LoopPanelRow(app: App, i: Int, active: Boolean, p: Palette, loop: Loop) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Pressing the active loop's key passes null, which clears the selection; otherwise it
        // selects i. Labels are one-based, so i = 0 shows as 1.
        DeckKey(
            label = "ループ ${i + 1}",
            onClick = { app.hub.selectLoop(if (active) null else i) },
            kind = if (active) KeyKind.LOOP else KeyKind.PLAIN,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        )
        // Weight 1f gives the time text all the width left between the two keys.
        Text(
            "${TimeFormat.hms(loop.startMs)} - ${TimeFormat.hms(loop.endMs)}",
            modifier = Modifier.weight(1f),
            color = p.text,
            style = T.number(14.sp, FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        // The label is empty and the icon's description is null, so this semantics block is what
        // gives screen readers the delete wording.
        DeckKey(
            label = "",
            onClick = { app.hub.removeLoop(i) },
            kind = KeyKind.DANGER,
            contentPadding = PaddingValues(8.dp),
            modifier = Modifier.semantics(mergeDescendants = false) {
                contentDescription = "ループ ${i + 1} を削除"
            },
        ) {
            Icon(
                Icons.Filled.Delete,
                null,
                Modifier.size(20.dp),
                tint = p.dangerText,
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // These sit outside the Row, so the caller's layout places them.
    NudgeRow("A", app, i, true)
    Spacer(Modifier.height(4.dp))
    NudgeRow("B", app, i, false)
    if (!active) {
        Text(
            "「ループ ${i + 1}」を押すと、この区間をくり返します",
            style = T.body(12.sp),
            color = p.muted,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
