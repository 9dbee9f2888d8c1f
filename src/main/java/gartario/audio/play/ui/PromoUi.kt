/*
 * Shows a bottom sheet that promotes a separate free price-comparison app and opens its web page
 * when the user accepts. PromoSheet lays out a badge row, a title, a description, two bullet rows
 * drawn by Point, and two buttons. The primary button calls openPriceChecker and then onDismiss,
 * and the secondary button only calls onDismiss. The sheet never hides itself, so the caller must
 * stop showing it when onDismiss fires.
 */
package gartario.audio.play.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.audio.play.Analytics

/**
 * Opens the fixed web address through an ACTION_VIEW intent. FLAG_ACTIVITY_NEW_TASK is needed
 * because a non-Activity context, such as an application context, cannot start an activity without
 * it. If no app can handle the link, the ActivityNotFoundException is caught and a short toast is
 * shown, so the failure never crashes the UI.
 */
fun openPriceChecker(context: Context) {
    // The click is recorded before the launch is tried, so it is counted even when no browser can
    // open the link.
    Analytics.promoClick()
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://compare-app.example/android/"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "ブラウザを開けませんでした", Toast.LENGTH_SHORT).show()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PromoSheet(onDismiss: () -> Unit) {
    val p = T.p
    val context = LocalContext.current
    // skipPartiallyExpanded = true opens the sheet straight to its full height with no half-open
    // state. onDismissRequest fires when the user swipes the sheet down or taps outside it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = p.surface,
        contentColor = p.text,
    ) {
        // navigationBarsPadding keeps the bottom buttons clear of the system navigation bar. This
        // outer column fills the width so the capped inner column can be centred.
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Capping the width at 520dp keeps lines readable on wide screens, and the outer
            // column centres the narrower block.
            Column(modifier = Modifier.widthIn(max = 520.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("おすすめの無料アプリ", color = p.accent, style = T.body(13.sp, FontWeight.Bold))
                    Text(
                        "無料",
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(p.loop).padding(horizontal = 10.dp, vertical = 2.dp),
                        color = Color.White, style = T.display(14.sp)
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text("価格比較 プライスチェッカー", color = p.text, textAlign = TextAlign.Center, style = T.display(22.sp))
                Spacer(Modifier.height(10.dp))
                Text("買い物アプリから共有するだけで、ほかの店の値段をまとめて比べられます。AudioReplay と同じ作者が作っています。",
                    color = p.muted, textAlign = TextAlign.Center, style = T.body(15.sp))
                Spacer(Modifier.height(14.dp))
                // This column fills the width and aligns its rows to the start, so the bullets
                // stay left-aligned under the centred heading.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Point("Amazon・楽天・Yahoo!など、たくさんの店をまとめて比較")
                    Point("商品ページを共有するだけ。むずかしい操作はいりません")
                }
                Spacer(Modifier.height(18.dp))
                // The page is opened first and the sheet is closed afterwards, so the sheet is
                // gone when the user comes back.
                DeckKey("Android版を見る(無料)", onClick = { openPriceChecker(context); onDismiss() }, modifier = Modifier.fillMaxWidth(), kind = KeyKind.PRIMARY)
                Spacer(Modifier.height(10.dp))
                DeckKey("あとで", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * The 8dp box has a 4dp corner radius, half its size, so it draws as a round dot placed before the
 * text.
 */
@Composable
private fun Point(s: String) {
    val p = T.p
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(p.loop))
        Spacer(Modifier.width(10.dp))
        Text(s, color = p.text, style = T.body(14.sp))
    }
}
