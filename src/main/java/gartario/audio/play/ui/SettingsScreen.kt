/*
 * Renders the settings screen as a fixed header with a back key above a scrolling column of
 * captioned cards. Every control reads one snapshot collected from app.settings.values and writes
 * back by handing app.settings.update a copy with one field changed, so the screen keeps no state
 * of its own and redraws when the flow emits. The speed and key switches are the exception and
 * assign properties on app.hub instead. Skip rows step by five seconds and pass every new value
 * through SkipSeconds.clamp before storing it.
 */
package gartario.audio.play.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.audio.play.App
import gartario.audio.play.SkipSeconds
import gartario.audio.play.ThemeMode

@Composable
fun SettingsScreen(app: App, back: () -> Unit) {
    val p = T.p
    // collectAsState makes this composable recompose on each emission, so s is always the latest
    // snapshot that the rows below display and copy from.
    val s by app.settings.values.collectAsState()
    Column(Modifier.fillMaxSize().background(p.bg).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconKey(Icons.AutoMirrored.Filled.ArrowBack, "戻る", onClick = { back() })
            Text("設定", color = p.text, style = T.display(20.sp), modifier = Modifier.padding(start = 12.dp))
        }
        // weight(1f) gives the scrolling body only the height left under the header, so the header
        // stays put while the cards scroll.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Section("スキップの秒数")
            Card(Modifier.fillMaxWidth()) {
                // Each row gets the current value and a setter that replaces only its own field,
                // e.g. pressing + with back1 at 10 calls update with back1 = 15.
                SkipRow("戻る(1段目)", s.back1) { v -> app.settings.update { it.copy(back1 = v) } }
                SkipRow("戻る(2段目)", s.back2) { v -> app.settings.update { it.copy(back2 = v) } }
                SkipRow("進む(1段目)", s.forward1) { v -> app.settings.update { it.copy(forward1 = v) } }
                SkipRow("進む(2段目)", s.forward2) { v -> app.settings.update { it.copy(forward2 = v) } }
                Text("5〜60秒で、5秒ずつ変えられます。通知やイヤホンの前/次ボタンは1段目の秒数で動きます。", color = p.muted, style = T.body(12.sp))
            }
            Section("再生")
            Card(Modifier.fillMaxWidth()) {
                SwitchRow("再生時ループ再生を行う", s.autoLoop) { v -> app.settings.update { it.copy(autoLoop = v) } }
                Text("ループのないファイルは、全体をループ 1 として登録してくり返します。", color = p.muted, style = T.body(12.sp))
                Spacer(Modifier.height(4.dp))
                SwitchRow("再生済みを隠す", s.hidePlayed) { v -> app.settings.update { it.copy(hidePlayed = v) } }
                // These two toggles show values from s but write to app.hub rather than calling
                // settings.update, so a switch only appears flipped once the change comes back
                // through app.settings.values.
                SwitchRow("速度を全ての音声ファイルで適用", s.speedForAll) { v -> app.hub.setSpeedForAll(v) }
                SwitchRow("キーを全ての音声ファイルで適用", s.pitchForAll) { v -> app.hub.setPitchForAll(v) }
            }
            Section("画面の色")
            Card(Modifier.fillMaxWidth()) {
                // One row is built per ThemeMode entry in declaration order, and since s.theme
                // holds a single value, exactly one radio button is on.
                for (m in ThemeMode.entries) {
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(selected = s.theme == m) { app.settings.update { it.copy(theme = m) } }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the enclosing row's selectable handles the tap,
                        // making the button a pure indicator and the whole row one touch target.
                        RadioButton(selected = s.theme == m, onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = p.accent, unselectedColor = p.muted))
                        Spacer(Modifier.width(8.dp))
                        Text(m.label, color = p.text, style = T.body(14.sp))
                    }
                }
            }
            Section("その他")
            Card(Modifier.fillMaxWidth()) {
                // The context is read here during composition because the clickable lambda below
                // is not composable and cannot read LocalContext itself.
                val ctx = LocalContext.current
                Row(Modifier.fillMaxWidth().clickable { openPriceChecker(ctx) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("価格比較 プライスチェッカー", color = p.text, style = T.body(15.sp, FontWeight.Bold))
                        Text("無料。ほかの店の値段をまとめて比べられます", color = p.muted, style = T.body(12.sp))
                    }
                    Text("Android版を見る ›", color = p.accent, style = T.body(13.sp, FontWeight.Bold))
                }
            }
            Section("このアプリについて")
            Card(Modifier.fillMaxWidth()) {
                Text("AudioReplay 2.0.1", color = p.text, style = T.body(14.sp, FontWeight.Bold))
                Text("語学や楽器の練習向けの音声プレーヤーです。速度と音程を別々に変えたり、区間をくり返したりできます。", color = p.muted, style = T.body(12.sp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shared caption placed above each card, with extra top padding to separate groups.
 */
@Composable internal fun Section(t: String) { Text(t, color = T.p.muted, style = T.body(13.sp, FontWeight.Bold), modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp)) }

/**
 * Shows one skip length with − and + keys that move it by 5. − is disabled at 5 and + at 60, so at
 * 55 one + press gives 60 and then disables +. Each result still goes through SkipSeconds.clamp
 * before reaching set.
 */
@Composable private fun SkipRow(label: String, value: Int, set: (Int) -> Unit) {
    val p = T.p
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = p.text, style = T.body(14.sp), modifier = Modifier.weight(1f))
        DeckKey("−", onClick = { set(SkipSeconds.clamp(value - 5)) }, enabled = value > SkipSeconds.MIN, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp))
        // The fixed 56dp width keeps both keys from shifting when the label changes between one
        // and two digits, e.g. from 5秒 to 10秒.
        Text("${value}秒", color = p.text, style = T.number(16.sp, FontWeight.Bold), modifier = Modifier.width(56.dp), textAlign = TextAlign.Center)
        DeckKey("+", onClick = { set(SkipSeconds.clamp(value + 5)) }, enabled = value < SkipSeconds.MAX, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp))
    }
}

/**
 * Shows one on/off choice: the label, then a Switch in the palette's colours that hands each new
 * state to set.
 */
@Composable private fun SwitchRow(label: String, checked: Boolean, set: (Boolean) -> Unit) {
    val p = T.p
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = p.text, style = T.body(14.sp), modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = set,
            colors = SwitchDefaults.colors(checkedThumbColor = p.onAccent, checkedTrackColor = p.accent,
                uncheckedThumbColor = p.muted, uncheckedTrackColor = p.surface2, uncheckedBorderColor = p.muted))
    }
}
