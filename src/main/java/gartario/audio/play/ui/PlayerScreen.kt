/*
 * Renders the player screen: a fixed header with a back key above a scrolling column of captioned
 * cards for the open item's title, seek bar, transport and skip keys, speed and key steppers, A-B
 * loops and the sleep timer. State comes from the hub's UI flow, the settings flow (skip lengths)
 * and the item-state store (saved loops), all collected as Compose state. Every action goes back
 * out through app.hub; the screen keeps only the rejected-B message, the clear-all-loops dialog flag
 * and the sleep countdown's clock locally. NudgeRow draws one end's fine-tuning keys and is shared
 * with LoopPanelRow.
 */
package gartario.audio.play.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import gartario.audio.play.App
import gartario.audio.play.Loops
import gartario.audio.play.PlaybackValues
import gartario.audio.play.TimeFormat

@Composable
fun PlayerScreen(app: App, onBack: () -> Unit) {
    val p = T.p
    // Every field read below comes from this one snapshot: item, position, duration, speed, pitch,
    // pending A, sleep end and error. A change to any of them recomposes the whole screen.
    val ui by app.hub.ui.collectAsState()
    // Only the four skip lengths are read from the settings.
    val s by app.settings.values.collectAsState()
    // Looked up by item key further down for the saved loops and the active loop index.
    val items by app.store.items.collectAsState()
    // Local copy so the null check smart-casts; ui itself is a delegated property.
    val item = ui.item

    // Keyed on the item, so a rejected-B message does not follow the user to another item.
    var loopMessage by remember(item?.key) { mutableStateOf<String?>(null) }
    // Not keyed on the item, so an open dialog stays open across a change of item; the dialog
    // itself is drawn after the main Column, over the screen.
    var confirmClear by remember { mutableStateOf(false) }

    // The system-bar paddings keep the fixed header and the last spacer clear of the status and
    // navigation bars.
    Column(Modifier.fillMaxSize().background(p.bg).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconKey(Icons.AutoMirrored.Filled.ArrowBack, "戻る") { onBack() }
            Text("再生", color = p.text, style = T.display(20.sp), modifier = Modifier.padding(start = 12.dp))
        }
        // weight(1f) gives the scrolling column all the height left under the header, so only this
        // part scrolls and the header stays put.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // The error card sits above everything, the no-item card included, and stays until its
            // key calls clearError.
            ui.error?.let { err ->
                Spacer(Modifier.height(8.dp))
                Card(Modifier.fillMaxWidth()) {
                    Text(err, color = p.dangerText, style = T.body(14.sp))
                    Spacer(Modifier.height(8.dp))
                    DeckKey("閉じる", { app.hub.clearError() })
                }
            }
            // With no item, only the empty card is composed; the speed, loop and sleep sections do
            // not exist at all.
            if (item == null) {
                Spacer(Modifier.height(16.dp))
                Card(Modifier.fillMaxWidth()) {
                    Text("再生中の音声はありません", color = p.text, style = T.body(14.sp))
                }
            } else {
                // This is null for an item with no stored state; the loop list then falls back to
                // empty and no row counts as active.
                val state = items[item.key]

                // --- Title, seek bar, transport ---
                Spacer(Modifier.height(8.dp))
                Card(Modifier.fillMaxWidth()) {
                    Text(item.title, color = p.text, style = T.display(20.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // When the artist is empty, the file name takes its place.
                    Text(item.artist.ifEmpty { item.fileName }, color = p.muted, style = T.body(13.sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(8.dp))
                    // With an unknown duration the slider is shown disabled at 0 over a dummy range.
                    val dur = ui.durationMs.toFloat()
                    val hasDur = ui.durationMs > 0L
                    // onValueChange seeks on every drag step, not only on release. The coerceIn
                    // keeps a reported position past the end on the end: a duration of 60000 ms
                    // and a position of 60500 ms put the thumb at 60000.
                    Slider(
                        value = if (hasDur) ui.positionMs.toFloat().coerceIn(0f, dur) else 0f,
                        onValueChange = { app.hub.seekTo(it.toLong()) },
                        enabled = hasDur,
                        valueRange = if (hasDur) 0f..dur else 0f..1f,
                        colors = SliderDefaults.colors(thumbColor = p.loop, activeTrackColor = p.loop, inactiveTrackColor = p.surface2),
                    )
                    Row(Modifier.fillMaxWidth()) {
                        Text(TimeFormat.hms(ui.positionMs), color = p.muted, style = T.number(12.sp))
                        Spacer(Modifier.weight(1f))
                        Text(TimeFormat.hms(ui.durationMs), color = p.muted, style = T.number(12.sp))
                    }
                    Spacer(Modifier.height(10.dp))
                    // The label is empty: the icon is the visible part, and the semantics
                    // description names the key as pause while playing and play while paused. The
                    // icon's own description is null, so this is the key's only name.
                    DeckKey(
                        "",
                        { app.hub.togglePlay() },
                        Modifier.fillMaxWidth().semantics { contentDescription = if (ui.isPlaying) "一時停止" else "再生" },
                        KeyKind.PRIMARY,
                        contentPadding = PaddingValues(10.dp),
                    ) {
                        Icon(if (ui.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null,
                            Modifier.size(32.dp), tint = p.onAccent)
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keys run longer back, shorter back, shorter forward, longer forward, and
                        // the back lengths are negated. With back2 = 15, the first key reads
                        // "−15秒" and calls skip(-15).
                        listOf("−${s.back2}秒" to -s.back2, "−${s.back1}秒" to -s.back1,
                            "+${s.forward1}秒" to s.forward1, "+${s.forward2}秒" to s.forward2).forEach { (label, sec) ->
                            DeckKey(label, { app.hub.skip(sec) }, Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp))
                        }
                    }
                }

                // --- Speed and key ---
                Section("速度とキー")
                // Example: at 0.55 the minus step computes 0.5 in float arithmetic, which is about
                // 0.49999. Rounding ×100 gives 50, so exactly 0.5f is sent, and the ui.speed >
                // MIN_SPEED check can then turn the minus key off.
                Card(Modifier.fillMaxWidth()) {
                    // Steps are rounded to hundredths so repeated ±0.05 never drifts off the limits.
                    StepRow("速度", PlaybackValues.speedLabel(ui.speed),
                        ui.speed > PlaybackValues.MIN_SPEED, ui.speed < PlaybackValues.MAX_SPEED, "1x",
                        onMinus = { app.hub.setSpeed(((ui.speed - 0.05f) * 100).roundToInt() / 100f) },
                        onPlus = { app.hub.setSpeed(((ui.speed + 0.05f) * 100).roundToInt() / 100f) },
                        onReset = { app.hub.setSpeed(1f) })
                    // Key moves in whole semitones; the enable checks stop each direction at ±12
                    // before setPitch is called, so at +12 only minus and reset are live.
                    StepRow("キー", PlaybackValues.pitchLabel(ui.pitch),
                        ui.pitch > PlaybackValues.MIN_PITCH, ui.pitch < PlaybackValues.MAX_PITCH, "0",
                        onMinus = { app.hub.setPitch(ui.pitch - 1) },
                        onPlus = { app.hub.setPitch(ui.pitch + 1) },
                        onReset = { app.hub.setPitch(0) })
                }

                // --- A-B loops ---
                Section("ループ (A-B)")
                Card(Modifier.fillMaxWidth()) {
                    val pendingA = ui.pendingA
                    // With no pending A only the A key shows; after markA the row shows A's time
                    // with the B and cancel keys instead.
                    if (pendingA == null) {
                        // Tapping A also clears an earlier rejection message.
                        DeckKey("A", { loopMessage = null; app.hub.markA() }, Modifier.fillMaxWidth())
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("A: ${TimeFormat.hms(pendingA)}", Modifier.weight(1f), color = p.text, style = T.number(14.sp, FontWeight.Bold))
                            DeckKey("B", {
                                // registerB returns false when the span is rejected. The message
                                // gives MIN_LENGTH_MS in seconds with a decimal, so 1500 would
                                // read 1.5.
                                loopMessage = if (app.hub.registerB()) null
                                else "${Loops.MIN_LENGTH_MS / 1000.0}秒より短い区間は登録できません"
                            }, kind = KeyKind.LOOP)
                            DeckKey("A を取り消す", { app.hub.cancelA() })
                        }
                    }
                    // The message stays until A is tapped again, B succeeds or the item key
                    // changes.
                    loopMessage?.let {
                        Text(it, color = p.dangerText, style = T.body(12.sp), modifier = Modifier.padding(top = 6.dp))
                    }
                    val loops = state?.loops.orEmpty()
                    loops.forEachIndexed { i, loop ->
                        Spacer(Modifier.height(12.dp))
                        // active compares one stored index with i, so at most one row is shown as
                        // active.
                        LoopPanelRow(app, i, active = state?.activeLoop == i, p = p, loop = loop)
                    }
                    if (loops.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        // This key only raises the dialog; the loops are cleared from the dialog's
                        // confirm key.
                        DeckKey("すべてのループを削除", { confirmClear = true }, Modifier.fillMaxWidth(), KeyKind.DANGER)
                    }
                }

                // --- Sleep timer ---
                Section("スリープタイマー")
                Card(Modifier.fillMaxWidth()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The fixed choices of 15 to 60 minutes all fall inside SleepTimerValues'
                        // 1 to 120 range.
                        listOf(15, 30, 45, 60).forEach { m ->
                            DeckKey("${m}分", { app.hub.startSleepTimer(m) }, Modifier.weight(1f))
                        }
                    }
                    val endAt = ui.sleepEndAt
                    // endAt is compared with System.currentTimeMillis(), so endAt - now is the
                    // time left in milliseconds. For example, an end 90000 ms ahead shows the
                    // remaining time for 90000.
                    if (endAt != null) {
                        // The hub's state does not change while paused, so a one-second clock keeps the
                        // countdown moving on its own.
                        var now by remember(endAt) { mutableLongStateOf(System.currentTimeMillis()) }
                        // Keyed on endAt, so starting a new timer restarts the clock. The loop
                        // never ends by itself: it is cancelled when endAt turns null and this
                        // branch leaves composition.
                        LaunchedEffect(endAt) {
                            while (true) {
                                now = System.currentTimeMillis()
                                delay(1000)
                            }
                        }
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("残り ${TimeFormat.remaining(endAt - now)}", Modifier.weight(1f), color = p.text,
                                style = T.number(16.sp, FontWeight.Bold))
                            // The countdown disappears only once the hub's state drops sleepEndAt.
                            TextButton(onClick = { app.hub.cancelSleepTimer() }) { SleepTimerClearText(p) }
                        }
                    }
                }
            }
            // Keeps the last card off the bottom edge when it is scrolled fully up.
            Spacer(Modifier.height(24.dp))
        }
    }

    if (confirmClear) {
        // Confirm calls clearLoops and then closes; cancel and a dismiss outside the dialog only
        // close it.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    app.hub.clearLoops()
                    confirmClear = false
                }) { LoopPanelDeleteText(p) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("キャンセル") }
            },
            title = { Text("すべてのループを削除しますか？") },
            containerColor = T.p.surface,
            titleContentColor = T.p.text,
            textContentColor = T.p.text,
        )
    }
}

/**
 * Shows one end of loop i with keys that move it by one second or a tenth of a second. The hub
 * clamps the result, so the keys are never disabled.
 */
@Composable
internal fun NudgeRow(label: String, app: App, i: Int, moveStart: Boolean) {
    val p = T.p
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = p.text, style = T.number(14.sp, FontWeight.Bold), modifier = Modifier.width(20.dp))
        // Deltas are in milliseconds: −1000, −100, +100 and +1000. Each key passes the loop index
        // and moveStart unchanged to hub.nudge.
        listOf("−1秒" to -1000L, "−0.1秒" to -100L, "+0.1秒" to 100L, "+1秒" to 1000L).forEach { (t, d) ->
            DeckKey(t, { app.hub.nudge(i, moveStart, d) }, Modifier.weight(1f),
                textStyle = T.body(12.sp, FontWeight.Bold),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp))
        }
    }
}

/**
 * One labelled value with −, + and reset keys, in SettingsScreen's SkipRow layout.
 */
@Composable
private fun StepRow(
    label: String, value: String, canMinus: Boolean, canPlus: Boolean, resetLabel: String,
    onMinus: () -> Unit, onPlus: () -> Unit, onReset: () -> Unit,
) {
    val p = T.p
    // One padding is shared by all three keys, so they match in size.
    val pad = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = p.text, style = T.body(14.sp), modifier = Modifier.weight(1f))
        DeckKey("−", onMinus, enabled = canMinus, contentPadding = pad)
        // The fixed 64 dp width keeps the − and + keys from moving as the value text changes
        // length, such as "1x" and "1.25x".
        Text(value, color = p.text, style = T.number(16.sp, FontWeight.Bold), modifier = Modifier.width(64.dp), textAlign = TextAlign.Center)
        DeckKey("+", onPlus, enabled = canPlus, contentPadding = pad)
        // Reset has no enabled flag, so it stays tappable even when the value is already the
        // default.
        DeckKey(resetLabel, onReset, contentPadding = pad)
    }
}
