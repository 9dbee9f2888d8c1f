/*
 * Draws the library list screen: a header with import, sort and settings keys, a two-way tab
 * switch, the sorted list body, a now-playing bar, and the sort, promo and delete dialogs. Data
 * comes in from the app's settings, library, item-state store and playback hub flows, which are
 * collected as Compose state. User actions go back out through app.settings.update, app.hub and
 * app.library calls, and the screen never edits local copies. Tab 0 lists imported items and tab 1
 * lists device items, and the device list is loaded only once read permission is held. IconKey,
 * Lamp, Guide and ItemRow draw the reusable pieces of the screen.
 */
package gartario.audio.play.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import gartario.audio.play.Analytics
import gartario.audio.play.App
import gartario.audio.play.AudioItem
import gartario.audio.play.ItemState
import gartario.audio.play.PlaybackValues
import gartario.audio.play.SortType
import gartario.audio.play.Sorting
import gartario.audio.play.TimeFormat

/**
 * From API 33 (TIRAMISU) media reads need READ_MEDIA_AUDIO, while older systems use
 * READ_EXTERNAL_STORAGE. The initial permission check and the permission request both call this
 * function, so they always ask about the same permission.
 */
private fun audioPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
    else Manifest.permission.READ_EXTERNAL_STORAGE

/**
 * Root composable of the list screen; the opt-in is needed for combinedClickable on rows.
 * openPlayer is called after a row opens an item or when the now-playing bar is tapped, and
 * openSettings is called from the header key.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListScreen(app: App, openPlayer: () -> Unit, openSettings: () -> Unit) {
    val p = T.p
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each collectAsState subscribes to an app flow, so any change to settings, either list,
    // per-item states or hub UI state recomposes the screen.
    val settings by app.settings.values.collectAsState()
    val imported by app.library.imported.collectAsState()
    val device by app.library.device.collectAsState()
    val itemStates by app.store.items.collectAsState()
    val ui by app.hub.ui.collectAsState()

    // Permission is read once, on first composition. After that it changes only through the
    // request launcher's result, so a grant made in system settings while this screen stays
    // composed is not seen here.
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, audioPermission()) == PackageManager.PERMISSION_GRANTED)
    }
    var showSort by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation is open, and holds the item that was long-pressed.
    var deleting by remember { mutableStateOf<AudioItem?>(null) }
    var showPromo by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition. consumeShouldShow is
    // called at most once per entry, and the promo and its analytics event happen only when it
    // returns true.
    LaunchedEffect(Unit) {
        if (app.promo.consumeShouldShow()) {
            showPromo = true
            Analytics.promoShown()
        }
    }

    // Returns an empty list when the picker is cancelled, and then nothing happens. Otherwise the
    // import runs in the screen's coroutine scope, so it is cancelled if the screen leaves
    // composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { listScreenPicker(app, uris, ctx) }
    }
    // A grant refreshes only the imported list here. The device list is loaded by the effect keyed
    // on hasPermission, which reruns because this callback changes that state.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        if (granted) scope.launch { app.library.refreshImported() }
    }

    // The imported list is refreshed on every entry to the screen, whatever the permission state.
    LaunchedEffect(Unit) { app.library.refreshImported() }
    // Reruns whenever permission or tab changes. For example, switching from tab 0 to tab 1 with
    // permission held calls refreshDevice, and switching back does nothing.
    LaunchedEffect(hasPermission, settings.tab) {
        if (hasPermission && settings.tab == 1) app.library.refreshDevice()
    }

    // Any tab value other than 0 shows the device list.
    val items = if (settings.tab == 0) imported else device
    // Recomputed only when one of the four keys changes. Because hidePlayed filters items out,
    // ordered can be empty while items is not.
    val ordered = remember(items, itemStates, settings.sort, settings.hidePlayed) {
        Sorting.apply(items, itemStates, settings.sort, settings.hidePlayed)
    }

    Column(Modifier.fillMaxSize().background(p.bg).statusBarsPadding().navigationBarsPadding()) {
        // --- Header ---
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("AudioReplay", color = p.text, style = T.display(22.sp))
                Text(if (settings.tab == 0) "取り込んだファイル" else "端末の音声",
                    color = p.muted, style = T.body(12.sp, FontWeight.Medium))
            }
            IconKey(Icons.Filled.Add, "音声を取り込む") { picker.launch(arrayOf("audio/*")) }
            Spacer(Modifier.width(8.dp))
            IconKey(Icons.AutoMirrored.Filled.Sort, "並べ替え") { showSort = true }
            Spacer(Modifier.width(8.dp))
            IconKey(Icons.Filled.Settings, "設定") { openSettings() }
        }

        // --- Tabs ---
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(10.dp)).background(p.surface2).padding(4.dp)) {
            // The index v is stored as the tab value, so the order of this list fixes what 0 and 1
            // mean everywhere else on the screen.
            listOf("取り込んだファイル", "端末の音声").forEachIndexed { v, label ->
                val on = settings.tab == v
                Box(Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) p.accent else p.surface2)
                    .clickable { app.settings.update { it.copy(tab = v) } }
                    .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center) {
                    Text(label, color = if (on) p.onAccent else p.muted, style = T.body(14.sp, FontWeight.Bold))
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // --- Body ---
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The order of the branches matters. The permission prompt wins on tab 1. The
            // first-run import guide shows only when tab 0 has nothing imported at all. Next comes
            // an empty-result message, and the list is drawn only when ordered has entries.
            if (settings.tab == 1 && !hasPermission) {
                Guide("端末に入っている音声ファイルを一覧に出すには、音声の読み取りを許可してください。",
                    "許可する") { permLauncher.launch(audioPermission()) }
            } else if (ordered.isEmpty() && settings.tab == 0 && imported.isEmpty()) {
                Guide("右上の＋から、ファイルアプリやダウンロードにある音声を取り込めます。取り込んだ音声はアプリの中に写して保存します。",
                    "音声を取り込む") { picker.launch(arrayOf("audio/*")) }
            } else if (ordered.isEmpty()) {
                // If items is empty, the message says that nothing was found. If items has entries
                // but ordered is empty, every entry was hidden by the hidePlayed filter.
                Guide(if (items.isEmpty()) "音声ファイルが見つかりませんでした。" else "再生済みのファイルを隠しています。",
                    null) {}
            } else {
                LazyColumn(contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 12.dp)) {
                    // Keying rows by item.key ties each row's composition state to the item rather
                    // than to its position, so re-sorting does not mix up rows.
                    items(ordered, key = { it.key }) { item ->
                        val state = itemStates[item.key]
                        // With no stored state, a row shows speed 1f and pitch 0. The current flag
                        // compares the row with the hub's open item. Long press sets up deletion
                        // only on tab 0, so device items cannot be deleted from this list.
                        ItemRow(
                            item, state, state?.speed ?: 1f, state?.pitch ?: 0, ui.item?.key == item.key,
                            Modifier.combinedClickable(
                                onClick = {
                                    app.hub.open(item)
                                    openPlayer()
                                },
                                onLongClick = { if (settings.tab == 0) deleting = item },
                            ),
                        )
                    }
                }
            }
        }

        // --- Now playing ---
        val nowPlaying = ui.item
        // The bar is shown only while the hub has an open item. Tapping anywhere on it except the
        // play key opens the player.
        if (nowPlaying != null) {
            Row(Modifier.fillMaxWidth().background(p.deck).clickable { openPlayer() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Lamp(ui.isPlaying)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(nowPlaying.title, color = p.deckText, style = T.body(14.sp, FontWeight.Bold),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Shows position and duration, then the speed label, for example "0:30 / 2:00
                    // 1.25x" in whatever form TimeFormat and PlaybackValues produce.
                    Text("${TimeFormat.hms(ui.positionMs)} / ${TimeFormat.hms(ui.durationMs)}  ${PlaybackValues.speedLabel(ui.speed)}",
                        color = p.label, style = T.number(12.sp))
                }
                // Uses an empty text label with icon content. The contentDescription switches
                // between the pause and play wording so screen readers announce the action that
                // the tap will take.
                DeckKey(
                    "",
                    { app.hub.togglePlay() },
                    Modifier.semantics { contentDescription = if (ui.isPlaying) "一時停止" else "再生" },
                    KeyKind.LOOP,
                    contentPadding = PaddingValues(10.dp),
                ) {
                    Icon(if (ui.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = p.chip)
                }
            }
        }
    }

    // --- Sort dialog ---
    if (showSort) {
        // Choosing a sort type or the hide switch writes to settings at once, and the list
        // re-sorts behind the dialog. The dialog stays open until it is closed or dismissed.
        AlertDialog(
            onDismissRequest = { showSort = false },
            confirmButton = {
                TextButton(onClick = { showSort = false }) { Text("閉じる") }
            },
            title = { Text("並べ替え") },
            text = {
                Column {
                    SortType.entries.forEach { type ->
                        Row(Modifier.fillMaxWidth()
                            .selectable(selected = settings.sort == type, onClick = { app.settings.update { it.copy(sort = type) } })
                            .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // onClick is null so that only the row's selectable handles the tap,
                            // which gives the whole row one click target.
                            RadioButton(selected = settings.sort == type, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(type.label)
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("再生済みを隠す", Modifier.weight(1f))
                        Switch(
                            checked = settings.hidePlayed,
                            onCheckedChange = { hide -> app.settings.update { it.copy(hidePlayed = hide) } })
                    }
                }
            },
            containerColor = T.p.surface,
            titleContentColor = T.p.text,
            textContentColor = T.p.text,
        )
    }

    // --- In-app promo ---
    if (showPromo) {
        // The sheet's dismiss callback clears the flag. Because the LaunchedEffect above runs once
        // per entry, the promo does not reappear while the screen stays composed.
        PromoSheet { showPromo = false }
    }

    // --- Delete dialog ---
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    app.hub.closeIfCurrent(item.key)
                    app.library.deleteImported(item)
                    deleting = null
                }) { Text("削除", color = p.accent) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("キャンセル") }
            },
            title = { Text("削除しますか？") },
            text = { Text("「${item.title}」をアプリから削除します。元のファイルは消えません。") },
            containerColor = T.p.surface,
            titleContentColor = T.p.text,
            textContentColor = T.p.text,
        )
    }
}

/**
 * Draws an icon-only DeckKey whose label serves only as the accessibility description. PLAIN keys
 * tint the icon with the text colour, and every other kind uses the on-accent colour.
 */
@Composable
fun IconKey(icon: ImageVector, label: String, kind: KeyKind = KeyKind.PLAIN, onClick: () -> Unit) {
    val p = T.p
    DeckKey(
        "",
        onClick,
        Modifier.semantics { contentDescription = label },
        kind,
        contentPadding = PaddingValues(9.dp),
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = if (kind == KeyKind.PLAIN) p.text else p.onAccent)
    }
}

/**
 * A 10dp box with 5dp corner radius, which draws a round dot that is lit or unlit.
 */
@Composable
fun Lamp(on: Boolean) {
    val p = T.p
    Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(if (on) p.lampOn else p.lampOff))
}

/**
 * Draws a message card with an optional full-width primary button. When button is null, no button
 * is drawn and onClick is never called, which is why callers pass an empty lambda.
 */
@Composable
private fun Guide(message: String, button: String?, onClick: () -> Unit) {
    val p = T.p
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Card(Modifier.fillMaxWidth()) {
            Text(message, color = p.text, style = T.body(14.sp))
            if (button != null) {
                Spacer(Modifier.height(12.dp))
                DeckKey(button, onClick, Modifier.fillMaxWidth(), KeyKind.PRIMARY)
            }
        }
    }
}

/**
 * Draws one list card. The caller's modifier, which carries the click handlers, is applied to the
 * inner Column, so the tappable area is the card content and not the card's outer vertical
 * padding.
 */
@Composable
internal fun ItemRow(
    item: AudioItem, state: ItemState?, speed: Float, pitch: Int, current: Boolean, modifier: Modifier,
) {
    val p = T.p
    val pos = state?.positionMs ?: 0L
    // For example, position 30000 ms of a 120000 ms item gives 0.25. A stored position past the
    // end is clamped to 1, and a zero or unknown duration gives 0 instead of dividing by zero.
    val frac = if (item.durationMs > 0L) (pos.toFloat() / item.durationMs).coerceIn(0f, 1f) else 0f
    Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Column(modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (current) {
                    Lamp(true)
                    Spacer(Modifier.width(8.dp))
                }
                Text(item.title, Modifier.weight(1f), color = p.text, style = T.body(16.sp, FontWeight.Bold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(6.dp))
            // Played items show a full bar in the muted colour.
            LinearProgressIndicator(
                progress = { if (state != null && state.played) 1f else frac },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                color = if (state != null && state.played) p.muted else p.loop,
                trackColor = p.surface2,
                gapSize = 0.dp,
                drawStopIndicator = {},
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(TimeFormat.hms(pos), color = p.muted, style = T.number(12.sp))
                Spacer(Modifier.weight(1f))
                Text(TimeFormat.hms(item.durationMs), color = p.muted, style = T.number(12.sp))
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the file name when the artist string is empty.
                Text(item.artist.ifEmpty { item.fileName }, Modifier.weight(1f), color = p.muted, style = T.body(12.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (state != null && state.played) {
                    Chip("再生済み", bg = p.accent, fg = p.onAccent)
                }
                // Chips appear only for values that differ from the defaults: speed other than 1f
                // and pitch other than 0.
                if (speed != 1f) {
                    Chip(PlaybackValues.speedLabel(speed))
                }
                if (pitch != 0) {
                    Chip("KEY ${PlaybackValues.pitchLabel(pitch)}")
                }
                // isNullOrEmpty covers both a missing item state and a null or empty loops value,
                // so the LOOP chip shows only when at least one loop is stored.
                if (!state?.loops.isNullOrEmpty()) {
                    Chip("LOOP", bg = p.loop, fg = p.chip)
                }
            }
        }
    }
}
