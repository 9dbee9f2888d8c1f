/*
 * Wraps one ExoPlayer instance and mirrors its state into a StateFlow for the UI, adding speed and
 * pitch, A-B loops, a sleep timer and resume positions on top. open loads one item at a time. It
 * reads that item's stored entry from store and the defaults from settings, then pushes speed and
 * pitch into the player's PlaybackParameters. A self-reposting main-looper ticker does the
 * recurring work: it wraps the active loop, saves the position, feeds play time to promo and
 * checks the sleep deadline. Every per-item method keys on _ui's current item, so nothing touches
 * store until open has run.
 */
package gartario.audio.play

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Media3 ExoPlayer のラッパー。再生 + フィーチャー（ピッチ・ループ・スリープタイマー）。
 *
 * - 同時に扱うのは1曲だけ。別の音声を開くと前の曲の位置を保存して切り替える。
 * - [ticker]（再生中 100ms / 停止中 500ms 周期）でループ A-B 折り返し / スリープタイマー評価 / 位置保存をまとめて処理する。
 * - UI には [ui] (StateFlow) を露出。
 */
class PlayerHub(
    private val context: Context,
    private val store: StateStore,
    private val settings: Settings,
    private val promo: PromoManager,
) {
    /**
     * The player handles audio focus and pauses by itself when audio becomes noisy;
     * WAKE_MODE_LOCAL keeps the CPU awake while playing.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setAudioAttributes(
            // 音声コンテンツ用途。USAGE_MEDIA + AUDIO_CONTENT_TYPE_SPEECH。
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            /* handleAudioFocus = */ true
        )
        .setHandleAudioBecomingNoisy(true)  // ヘッドフォン脱着で自動一時停止
        .setWakeMode(C.WAKE_MODE_LOCAL)
        .build()

    /** UI が購読する状態の単一真実。 */
    data class UiState(
        val item: AudioItem? = null,
        val isPlaying: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val speed: Float = 1f,
        val pitch: Int = 0,
        val sleepEndAt: Long? = null,    // nullで無効
        val pendingA: Long? = null,      // ループ作成中のAポイント
        val error: String? = null,
    )

    /**
     * A null item means nothing is open; refresh and every key-based method then do nothing.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui

    /**
     * The ticker and the debounced analytics runnables are all posted here, so they run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays 0 until the first tick ends, so the first tick adds no promo time; lastSaveAt
     * throttles the saves made by tick.
     */
    private var lastTickAt: Long = 0
    private var lastSaveAt: Long = 0

    // デバウンス付きイベント送信用（スライダーのドラッグ中は2秒間変化がなくなったら送る）
    private var pendingSpeedEvent: Runnable? = null
    /**
     * Each field holds the last posted analytics runnable, so the next slider change can cancel it
     * before it fires.
     */
    private var pendingPitchEvent: Runnable? = null

    private val ticker = object : Runnable {
        override fun run() {
            tick()
            // The delay is chosen after tick runs, so a pause made inside tick (the sleep timer)
            // already switches to the 500 ms period.
            handler.postDelayed(this, if (player.isPlaying) 100L else 500L)
        }
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                refresh()
                // Saving on every stop keeps the resume point exact instead of up to five seconds
                // stale.
                if (!isPlaying) savePosition()
            }
            override fun onPlaybackStateChanged(state: Int) {
                // The ENDED and READY handlers run before refresh, so the UI sees the seek or loop
                // they just made.
                if (state == Player.STATE_ENDED) onEnded()
                if (state == Player.STATE_READY) onReady()
                refresh()
            }
            override fun onPlayerError(error: PlaybackException) {
                // The message stays until clearError, or until an open of another key builds a
                // fresh UiState.
                _ui.value = _ui.value.copy(error = "この音声は再生できませんでした(${error.errorCodeName})")
            }
        })
        handler.post(ticker)
    }

    private val currentKey: String? get() = _ui.value.item?.key

    // MARK: - Transport

    /** 音声を開いて再生。autoPlay=false なら停止状態で読み込み（再開位置の表示用）。 */
    fun open(item: AudioItem, autoPlay: Boolean = true) {
        // Reopening the same key keeps the position, loops and parameters; with autoPlay=false it
        // does nothing at all.
        if (currentKey == item.key) {   // 既に開いているなら読み込み直さない（必要なら再生のみ）
            if (autoPlay && !player.isPlaying) play()
            return
        }
        // This runs while _ui still holds the previous item, so the old position is written under
        // the old key.
        savePosition()   // 前の曲の位置を確定
        val s = store.get(item.key)
        val st = settings.values.value
        // s is null for an item with no stored entry; EffectiveValues then gets only the settings
        // to work from.
        val speed = EffectiveValues.speed(st, s)
        val pitch = EffectiveValues.pitch(st, s)

        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(item.uri))
            .setMediaId(item.key)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(item.title)
                    .setArtist(item.artist.ifEmpty { null })
                    .setAlbumTitle(item.album.ifEmpty { null })
                    .build()
            )
            .build()

        // The fresh state drops pendingA, error and the old position; only sleepEndAt carries
        // over. durationMs starts from the item until the player knows its real duration.
        _ui.value = UiState(
            item = item, speed = speed, pitch = pitch,
            sleepEndAt = _ui.value.sleepEndAt,  // スリープタイマーは曲切替で維持
            positionMs = s?.positionMs ?: 0,
            durationMs = item.durationMs,
        )
        // Passing the start position here starts playback at the resume point without a separate
        // seek.
        player.setMediaItem(mediaItem, s?.positionMs ?: 0)
        player.playbackParameters = PlaybackParameters(speed, PlaybackValues.pitchFactor(pitch))
        player.prepare()
        store.update(item.key) { it.copy(lastPlayedAt = System.currentTimeMillis()) }
        promo.startOrResume(item.key)   // クロスプロモのセッション計測開始
        // Set either way: a stop or a new item keeps the flag of the one played before.
        player.playWhenReady = autoPlay
        Analytics.playStart()
    }

    fun play() {
        // 終端から再生を始めたら先頭から
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    fun pause() = player.pause()

    fun togglePlay() {
        if (player.isPlaying) pause() else play()
    }

    fun seekTo(ms: Long) {
        val dur = durationOrZero()
        // With dur 60000, 75000 becomes 60000 and -3000 becomes 0; with an unknown duration only
        // the lower bound applies.
        val clamped = if (dur > 0) ms.coerceIn(0, dur) else ms.coerceAtLeast(0)
        player.seekTo(clamped)
        // The immediate refresh keeps the slider from jumping back until the next tick.
        refresh()
    }

    /**
     * At 4000 ms, skip(-10) asks for -6000, and seekTo clamps that to 0.
     */
    fun skip(seconds: Int) = seekTo(player.currentPosition + seconds * 1000L)

    // MARK: - Speed / Pitch（グローバル既定 or 個別）

    fun setSpeed(v: Float) {
        val clamped = PlaybackValues.clampSpeed(v)
        val key = currentKey
        // With speedForAll, only the global default changes and the item's stored speed is kept.
        // Otherwise only the current entry changes, and with nothing open only the player and UI
        // change.
        if (settings.values.value.speedForAll) {
            settings.update { st -> st.copy(defaultSpeed = clamped) }
        } else if (key != null) {
            store.update(key) { st -> st.copy(speed = clamped) }
        }
        // The current pitch is passed again so a speed change keeps the pitch; setPitch does the
        // same with the speed.
        player.playbackParameters = PlaybackParameters(clamped, PlaybackValues.pitchFactor(_ui.value.pitch))
        _ui.value = _ui.value.copy(speed = clamped)
        // debounce: スライダーのドラッグ中は2秒間変化がなくなったら送信
        pendingSpeedEvent?.let { handler.removeCallbacks(it) }
        // If a drag moves 1.0 to 1.5 in steps 0.5 s apart, each call cancels the previous runnable
        // and only 1.5 is sent, 2 s after the last move.
        val r = Runnable { Analytics.speedChanged(clamped) }
        handler.postDelayed(r, 2000)
        pendingSpeedEvent = r
    }

    fun setPitch(v: Int) {
        val clamped = PlaybackValues.clampPitch(v)
        val key = currentKey
        if (settings.values.value.pitchForAll) {
            settings.update { st -> st.copy(defaultPitch = clamped) }
        } else if (key != null) {
            store.update(key) { st -> st.copy(pitch = clamped) }
        }
        player.playbackParameters = PlaybackParameters(_ui.value.speed, PlaybackValues.pitchFactor(clamped))
        _ui.value = _ui.value.copy(pitch = clamped)
        // debounce: スライダーのドラッグ中は2秒間変化がなくなったら送信
        pendingPitchEvent?.let { handler.removeCallbacks(it) }
        val r = Runnable { Analytics.pitchChanged(clamped) }
        handler.postDelayed(r, 2000)
        pendingPitchEvent = r
    }

    fun setSpeedForAll(on: Boolean) {
        val current = _ui.value.speed
        // Turning the option on makes the current speed the global default, and turning it off
        // copies it into the current entry. Either way the sound doesn't change and the player is
        // not touched.
        settings.update { st -> st.copy(speedForAll = on, defaultSpeed = if (on) current else st.defaultSpeed) }
        if (!on) {
            val key = currentKey
            if (key != null) store.update(key) { st -> st.copy(speed = current) }
        }
    }

    fun setPitchForAll(on: Boolean) {
        val current = _ui.value.pitch
        settings.update { st -> st.copy(pitchForAll = on, defaultPitch = if (on) current else st.defaultPitch) }
        if (!on) {
            val key = currentKey
            if (key != null) store.update(key) { st -> st.copy(pitch = current) }
        }
    }

    // MARK: - Loop (A-B)

    fun markA() { _ui.value = _ui.value.copy(pendingA = player.currentPosition) }
    fun cancelA() { _ui.value = _ui.value.copy(pendingA = null) }

    /** A が打たれていれば現在位置をBとしてループ登録。成否を返す。 */
    fun registerB(): Boolean {
        // pendingA survives a rejected loop, whether Loops.make returns null or nothing is open,
        // so the user can try B again.
        val key = currentKey ?: return false
        val a = _ui.value.pendingA ?: return false
        val loop = Loops.make(a, player.currentPosition, durationOrZero()) ?: return false
        // The new loop's index is the old list size, so with two loops it gets index 2 and becomes
        // active at once.
        store.update(key) { st -> st.copy(loops = st.loops + loop, activeLoop = st.loops.size) }
        _ui.value = _ui.value.copy(pendingA = null)
        Analytics.loopAdded()
        return true
    }

    fun selectLoop(index: Int?) {
        // An index out of range acts like null and turns looping off.
        val key = currentKey ?: return
        store.update(key) { st ->
            st.copy(activeLoop = if (index != null && st.loops.indices.contains(index)) index else null)
        }
        // 区間外なら区間頭へ
        val s = store.get(key)
        val loop = s?.activeLoop?.let { i -> s.loops.getOrNull(i) }
        if (loop != null) {
            val pos = player.currentPosition
            // The end is exclusive: a position exactly at endMs counts as outside and jumps to the
            // loop start.
            if (pos < loop.startMs || pos >= loop.endMs) {
                seekTo(loop.startMs)
            }
        }
    }

    /** 選択ループの境界を微調整（±ms）。 */
    fun nudge(index: Int, moveStart: Boolean, deltaMs: Long) {
        // An invalid index leaves the entry unchanged. Nudging never seeks; the next tick's
        // wrapTarget brings the position back inside.
        val key = currentKey ?: return
        store.update(key) { st ->
            val loop = st.loops.getOrNull(index) ?: return@update st
            val newLoops = st.loops.toMutableList().also {
                it[index] = Loops.nudge(loop, moveStart, deltaMs, durationOrZero())
            }
            st.copy(loops = newLoops)
        }
    }

    fun removeLoop(index: Int) {
        val key = currentKey ?: return
        // activeAfterRemove recomputes the active index, since removing a loop shifts every later
        // index down by one.
        store.update(key) { st ->
            if (index !in st.loops.indices) return@update st
            st.copy(loops = st.loops.filterIndexed { i, _ -> i != index },
                activeLoop = Loops.activeAfterRemove(st.activeLoop, index))
        }
    }

    fun clearLoops() {
        val key = currentKey ?: return
        store.update(key) { st -> st.copy(loops = emptyList(), activeLoop = null) }
        // pendingA is cleared as well, so a half-made loop doesn't survive the clear.
        _ui.value = _ui.value.copy(pendingA = null)
    }

    // MARK: - Sleep timer（tick() で評価）

    fun startSleepTimer(minutes: Int) {
        val m = SleepTimerValues.clamp(minutes)
        // The deadline is wall-clock time: 30 minutes gives now + 1,800,000 ms.
        _ui.value = _ui.value.copy(sleepEndAt = System.currentTimeMillis() + m * 60_000L)
        Analytics.sleepTimerSet(m)
    }

    fun cancelSleepTimer() { _ui.value = _ui.value.copy(sleepEndAt = null) }

    fun clearError() { _ui.value = _ui.value.copy(error = null) }

    /** 対象が現在の曲なら停止・クリア。 */
    fun closeIfCurrent(key: String) {
        if (currentKey == key) {
            player.stop()
            player.clearMediaItems()
            // Only the sleep timer survives closing; the player and UI are cleared only when the
            // key matches.
            _ui.value = UiState(sleepEndAt = _ui.value.sleepEndAt)
        }
    }

    // MARK: - Ticker

    private fun durationOrZero(): Long {
        val d = player.duration
        // duration is C.TIME_UNSET until the media is prepared; the item's duration in _ui,
        // possibly 0, fills in.
        return if (d == C.TIME_UNSET || d <= 0) _ui.value.durationMs else d
    }

    private fun onReady() {
        val key = currentKey ?: return
        val dur = durationOrZero()
        if (!settings.values.value.autoLoop || dur <= 0) return
        // autoLoop 設定でループ未登録なら全区間ループを自動登録
        val s = store.get(key)
        // A full-length loop from 0 to dur is added only when the item has no loops, so loops the
        // user made are never replaced.
        if (s == null || s.loops.isEmpty()) {
            store.update(key) { st -> st.copy(loops = listOf(Loop(0, dur)), activeLoop = 0) }
        }
    }

    private fun onEnded() {
        val key = currentKey ?: return
        val s = store.get(key)
        val loop = s?.activeLoop?.let { i -> s.loops.getOrNull(i) }
        if (loop != null) {
            // ループ再生中なら終端に到達したら頭に戻る（ExoPlayerがENDEDになった時の保険）
            player.seekTo(loop.startMs)
            player.play()
        } else {
            // Marking the entry ended with position 0 makes the next open start from the top; the
            // player is left paused at 0.
            store.update(key) { st -> st.copy(positionMs = 0, played = true) }
            player.pause()
            player.seekTo(0)
        }
    }

    private fun tick() {
        val key = currentKey
        // IDLE means no media or a stopped player, so there is nothing to loop, save or count.
        if (key != null && player.playbackState != Player.STATE_IDLE) {
            // ループ折り返し
            val s = store.get(key)
            val loop = s?.activeLoop?.let { i -> s.loops.getOrNull(i) }
            if (loop != null && player.isPlaying) {
                // wrapTarget returns null when the position needs no jump.
                Loops.wrapTarget(loop, player.currentPosition)?.let { player.seekTo(it) }
            }
            // 位置保存（約5秒間隔）
            val now = System.currentTimeMillis()
            if (player.isPlaying && now - lastSaveAt > 5000) savePosition()

            // プロモ滞在時間加算（再生中のみ）
            if (player.isPlaying && lastTickAt > 0) {
                promo.accumulate(now - lastTickAt, key)
            }
        }
        lastTickAt = System.currentTimeMillis()

        // スリープタイマー：壁時計で満了判定、満了なら一時停止
        val endAt = _ui.value.sleepEndAt
        // The deadline is checked even while paused, and is cleared once it passes, so it can only
        // fire once.
        if (endAt != null && System.currentTimeMillis() >= endAt) {
            player.pause()
            _ui.value = _ui.value.copy(sleepEndAt = null)
        }

        refresh()
    }

    private fun refresh() {
        val ui = _ui.value
        // With nothing open, the empty state is left untouched.
        if (ui.item == null) return
        _ui.value = ui.copy(
            isPlaying = player.isPlaying,
            positionMs = player.currentPosition.coerceAtLeast(0),
            durationMs = durationOrZero(),
        )
    }

    fun savePosition() {
        val key = currentKey ?: return
        // An IDLE or ENDED player is skipped so it never overwrites the stored position, such as
        // the 0 that onEnded writes.
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) return
        lastSaveAt = System.currentTimeMillis()
        val pos = player.currentPosition
        store.update(key) { st -> st.copy(positionMs = pos) }
    }
}
