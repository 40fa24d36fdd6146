/*
 * Wraps a Media3 ExoPlayer for karaoke playback, in which the current song plays through a shared
 * media cache while a background filler downloads it and prefetches the next song. play and
 * prefetch keep the current and next jobs in step with their request headers and with the set of
 * cache keys passed to protect. Audio passes through a channel-select processor and a gain
 * limiter, which applyVocalRoute reconfigures whenever the vocal mode, the audio profile or the
 * track list changes. Video delay reaches the renderers factory through a volatile microsecond
 * field, and key shift is applied as playback pitch. release closes the settings subscription, the
 * player and the filler.
 */
package com.pelsatia.caroke.player

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor

/**
 * Media3 ExoPlayer 封裝，提供卡拉 OK 控制：
 * - [play]/[prefetch]：背景下載常駐預載，播放走同一份 cache
 * - [videoDelayMs]：影片延遲（毫秒），由 [DelayedVideoRenderer] 推延影格
 * - [keyShift]：調 key 半音（不變速）
 * - [SpeedMeter]/[transferStats]：網路速度 + 預載匯總供 UI 顯示
 * - 音訊聲道路由＋人聲控制由 [applyVocalRoute] 處理，軌道變更時重套；[layout] 由 [play] 設定，供路由判定用。
 *
 * 建構時用 [KaraokeRenderersFactory] 把 audioProcessors 串到 DefaultAudioSink。
 */
class KaraokePlayer(context: Context, settings: PlayerSettings = PlayerSettings(context)) {

    // 聲道路由與伴唱增益，串在 DefaultAudioSink 的 processor chain 中。
    private val channelSelect = ChannelSelectProcessor()
    private val gainLimiter = GainLimiterProcessor()

    /** 各歌 URI 對應的請求 headers，播放與預載共用。 */
    private val songHeaders = SongHeaders()
    /**
     * Lazy, so MediaCache.get runs on first use; the data source factory and the filler reach it
     * through lambdas or on later access.
     */
    private val mediaCache: MediaCache by lazy { MediaCache.get(context) }

    /** 此播放器目前聲道配置（由 [play] 設定，供 [applyVocalRoute] 判斷）。 */
    private var layout: ChannelLayout = ChannelLayout.UNKNOWN

    /** 網路速度計（經 [meteredFactory] 掛上 [meterListener] 餵資料）。 */
    private val meter = SpeedMeter()
    /**
     * One listener is attached to every DataSource that meteredFactory creates, so the meter
     * counts playback reads and filler downloads together; play resets it for each song.
     */
    private val meterListener = MeterListener(meter)

    /** 當前歌整首快取完成時觸發。主執行緒。 */
    var onCurrentCached: (String) -> Unit = {}

    // 把 [SongFiller] 的回呼轉到主執行緒。
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null while a song plays as a pure stream with no cacheKey; in that case transferStats
     * reports no progress and onCurrentCached never fires.
     */
    private var current: SongFiller.Job? = null
    /**
     * The prefetch target. play clears it when the song it holds becomes the current one.
     */
    private var next: SongFiller.Job? = null

    /** 使用者指定的人聲軌序（0 或 1）；null = 自動偵測。由 [setAudioProfile] 設定，[play] 時重設。 */
    private var vocalTrack: Int? = null

    /**
     * The completion callback is posted to the main thread and compares keys only when it runs
     * there, so a completion for a song that was replaced in the meantime is dropped.
     */
    private val filler: SongFiller by lazy {
        SongFiller(
            mediaCache,
            meteredFactory(KaraokeHttpDataSource.Factory(songHeaders)),
            { key ->
                mainHandler.post {
                    if (current?.key == key) onCurrentCached(key)
                }
            },
        )
    }

    /** 人聲模式，設定後重套 [applyVocalRoute]。 */
    var vocalMode: VocalMode = VocalMode.ORIGINAL
        set(value) {
            // Store first so that applyVocalRoute reads the new mode.
            field = value
            applyVocalRoute()
        }

    /** 伴唱增益 dB，僅在伴唱模式且選定單軌時套用；由 [setAudioProfile] 設定。 */
    private var accompanimentGainDb: Double = 0.0

    /**
     * 設定這首歌的人聲／伴唱路由偏好：
     *   - [vocalTrack]：指定軌序（僅接受 `0` 或 `1`）；其他值或 `null` = 自動偵測。
     *   - [accompanimentGainDb]：伴唱增益 dB，限制在 0 ~ [MAX_ACCOMPANIMENT_GAIN_DB]。
     * 設定後以當前 [vocalMode] 重套一次路由。
     */
    fun setAudioProfile(vocalTrack: Int?, accompanimentGainDb: Double) {
        // takeIf turns null and any value other than 0 or 1 into null, so 2 falls back to auto
        // detection.
        this.vocalTrack = vocalTrack.takeIf { it == 0 || it == 1 }
        // For example, -3.0 becomes 0.0 and 9.0 becomes 6.0.
        this.accompanimentGainDb = accompanimentGainDb.coerceIn(0.0, MAX_ACCOMPANIMENT_GAIN_DB)
        applyVocalRoute()
    }

    // 核心播放器實例（由建構函式建立並綁定事件監聽）。
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(
        /* context = */ context,
        KaraokeRenderersFactory(context, arrayOf<AudioProcessor>(channelSelect, gainLimiter)) { videoDelayUs },
    )
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                meteredFactory(KaraokeDataSource.Factory(context, { mediaCache }, { filler }, songHeaders)),
                // 目前歌尚未下載完整 → 以串流模式建立 extractor；已完整 → 一般模式。
                extractorsFactory { current?.let { !mediaCache.isComplete(it.key) } == true },
            ),
        )
        .setLoadControl(loadControl())
        .build()

    /**
     * Kotlin runs initializers in declaration order, so this block runs after exoPlayer is built;
     * the extractor factory above reads current on each call, and a pure stream, where current is
     * null, gets the normal non-streaming flags.
     */
    init {
        // 僅 debuggable 版本記錄播放事件。
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Adds the logger only when the app has FLAG_DEBUGGABLE.
            exoPlayer.addAnalyticsListener(EventLogger("CarokeExo"))
        }
        exoPlayer.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                // Audio group count and channel counts are known only once tracks load, so routing
                // is resolved again here; earlier calls see no audio groups.
                applyVocalRoute()
            }
        })
    }

    /** 影片延遲（毫秒），經 [VideoDelay.clampMs] 限制範圍。 */
    var videoDelayMs: Long
        get() = videoDelayUs / 1000
        set(value) {
            // Clamps in milliseconds and then stores microseconds, so 250 becomes 250000, assuming
            // clampMs leaves it unchanged; the getter divides back exactly.
            videoDelayUs = VideoDelay.clampMs(value) * 1000
        }

    /** [DelayedVideoRenderer] 讀取的影片 release 推延（微秒）。 */
    @Volatile private var videoDelayUs: Long = 0L

    // 訂閱設定中的影片延遲變更。
    private val delaySubscription: AutoCloseable = settings.observeVideoDelay { videoDelayMs = it.toLong() }

    /**
     * Placed after the videoDelayUs initializer, so the stored setting is not overwritten by its
     * `= 0L` default.
     */
    init {
        videoDelayMs = settings.videoDelayMs
    }

    /** 變調（半音）：用 [PlaybackParameters] 設 pitch，由 [KeyShift.pitchFor] 換算，速度 1.0 不變。 */
    var keyShift: Int = 0
        set(semitones) {
            // Clamps first so the pitch is computed from the stored value; speed stays 1f, so
            // tempo is unchanged.
            field = KeyShift.clamp(semitones)
            exoPlayer.playbackParameters = PlaybackParameters(1f, KeyShift.pitchFor(field))
        }

    /**
     * 播放歌曲：有 [cacheKey] → 經快取下載播放；否則純串流。
     * @param cacheKey 歌曲快取識別碼。null = 純串流不下載。
     */
    fun play(
        uri: String,
        channelLayout: ChannelLayout = ChannelLayout.UNKNOWN,
        headers: Map<String, String> = emptyMap(),
        cacheKey: String? = null,
    ) {
        this.layout = channelLayout
        // Per-song profile values go back to their defaults, and play does not call
        // applyVocalRoute itself; the next onTracksChanged applies them.
        vocalTrack = null
        accompanimentGainDb = 0.0
        meter.reset()
        val parsed = Uri.parse(uri)
        // No cacheKey means no job, so nothing is downloaded or protected for this song.
        val job = cacheKey?.let { SongFiller.Job(it, parsed) }
        current = job
        // 此歌若已是預載的「下一首」而成為當前 → 脫鉤。
        if (next?.key == cacheKey) next = null
        // 只保留當前與下一首的 headers。
        songHeaders.retain(setOfNotNull(job?.uri, next?.uri))
        // retain ran before this put, so the new song's headers are added after the pruning; both
        // branches register them.
        val item = if (job != null) {
            songHeaders.put(parsed, headers)
            mediaCache.putExtra(job.key, EXTRA_LAYOUT, channelLayout.name)
            // The custom cache key makes the cache use the job key, not the URI.
            MediaItem.Builder().setUri(parsed).setCustomCacheKey(job.key).build()
        } else {
            // 純串流（無 cacheKey）也要掛本歌 URI 的 headers。
            songHeaders.put(parsed, headers)
            MediaItem.fromUri(parsed)
        }
        // 保護 current + next 不被快取淘汰。
        mediaCache.protect(setOfNotNull(job?.key, next?.key))
        // Passing null detaches the filler from any previous current song when the new song is a
        // pure stream.
        filler.setCurrent(job)
        // Asks again for the next song after the current one changes.
        next?.let { filler.prefetch(it) }
        exoPlayer.setMediaItem(item)
        exoPlayer.prepare()
        // Called after setMediaItem and prepare, so playback starts once the item is ready.
        exoPlayer.playWhenReady = true
    }

    /** 背景預載下一首（不播放）；null = 清除。 */
    fun prefetch(
        cacheKey: String?,
        uri: String? = null,
        headers: Map<String, String> = emptyMap(),
        channelLayout: ChannelLayout = ChannelLayout.UNKNOWN,
    ) {
        // A job exists only when both cacheKey and uri are given; otherwise the call clears the
        // next song.
        val job = if (cacheKey != null && uri != null) {
            val parsed = Uri.parse(uri)
            SongFiller.Job(cacheKey, parsed)
        } else {
            null
        }
        // Repeating the same next song leaves headers, protection and the filler untouched.
        if (job == next) return
        job?.let { mediaCache.putExtra(it.key, EXTRA_LAYOUT, channelLayout.name) }
        // The old next song's headers are kept if it shares its URI with the current song.
        next?.let { old -> if (old.uri != current?.uri) songHeaders.remove(old.uri) }
        next = job
        job?.let { songHeaders.put(it.uri, headers) }
        mediaCache.protect(setOfNotNull(current?.key, job?.key))
        // Passing null stops prefetching.
        filler.prefetch(job)
    }

    /** @return 此 key 歌曲是否已完整下載到本機。 */
    fun isCached(cacheKey: String): Boolean = mediaCache.isComplete(cacheKey)

    /** 快取歌的聲道配置（[play]/[prefetch] 時存於 MediaCache extra）；無/未知 → null。 */
    fun cachedChannelLayout(cacheKey: String): ChannelLayout? =
        mediaCache.extra(cacheKey, EXTRA_LAYOUT)
            ?.let { ChannelLayout.entries.firstOrNull { e -> e.name == it } }

    /**
     * 傳輸統計快照（速度 + 已緩衝長度 + 總下載量 + 當前歌下載進度）。**主執行緒**呼叫。
     * @param nowMs 計算速度的時間點；預設現在。
     * @return [TransferStats]。
     */
    fun transferStats(nowMs: Long = System.currentTimeMillis()): TransferStats {
        val speed = meter.bytesPerSec(nowMs)
        // Clamped so a negative duration reads as 0.
        val buffered = exoPlayer.totalBufferedDuration.coerceAtLeast(0L)
        val total = meter.totalBytes()
        // Null for a pure stream.
        val currentProgress = current?.let { mediaCache.progress(it.key) }
        // 起播緩衝中：緩衝狀態且播放頭接近開頭（拖動後播放頭遠離開頭則排除）。
        val isLoading =
            exoPlayer.playbackState == Player.STATE_BUFFERING && exoPlayer.currentPosition < 1000L
        return TransferStats(speed, buffered, total, currentProgress, isLoading)
    }

    /**
     * 回傳用 [MeterListener] 包起來的 [DataSource.Factory]：上游工廠每建一個 DataSource
     * 就掛上速度計，每次 transfer 回報位元組到 [meter]。
     */
    private fun meteredFactory(upstream: DataSource.Factory) =
        DataSource.Factory {
            // Every DataSource gets the listener, including those created per load by the player
            // and by the filler.
            upstream.createDataSource().apply { addTransferListener(meterListener) }
        }

    fun release() {
        // Closes the delay subscription first, then releases the player, then the filler.
        delaySubscription.close()
        exoPlayer.release()
        filler.release()
    }

    /**
     * 依音訊軌數、[vocalMode]、[layout] 與 [vocalTrack] 決定路由，
     * 設定聲道選擇、伴唱增益，並在需要時改寫音訊軌選擇。
     */
    private fun applyVocalRoute() {
        // Only audio groups are counted, so an index from the route refers to this filtered list.
        val audioGroups = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // 前兩條音訊軌都是單聲道
        val bothMono = audioGroups.size >= 2 &&
            audioGroups.take(2).all { it.getTrackFormat(0).channelCount == 1 }
        val route = VocalRoute.resolve(audioGroups.size, vocalMode, layout, bothMono, vocalTrack)
        channelSelect.route = route
        gainLimiter.gainDb =
            if (vocalMode == VocalMode.ACCOMPANIMENT && route is VocalRoute.Track) accompanimentGainDb else 0.0
        val existing = exoPlayer.trackSelectionParameters
        val parameters = if (route is VocalRoute.Track) {
            existing.buildUpon()
                .setOverrideForType(TrackSelectionOverride(audioGroups[route.index].mediaTrackGroup, 0))
                .build()
        } else {
            existing.buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO).build()
        }
        // Assigning identical parameters is skipped, so a track change with nothing to change does
        // not trigger another selection and another onTracksChanged call into this method.
        if (parameters != existing) {
            exoPlayer.trackSelectionParameters = parameters
        }
    }

    /**
     * loadControl keeps 30 to 50 seconds buffered, starts after START_BUFFER_MS and resumes after
     * 3 seconds, with a 33554432-byte target; because time is not prioritized, loading stops at
     * the byte target even below the minimum duration.
     */
    companion object {
        /** MediaCache extra 中存聲道配置的 key。 */
        const val EXTRA_LAYOUT = "layout"

        const val START_BUFFER_MS = 1500L

        /** 伴唱增益上限（dB）。 */
        const val MAX_ACCOMPANIMENT_GAIN_DB = 6.0

        /**
         * 依 [streaming] 設定 Matroska extractor flag：目前歌未下載完整 → 1（不為找 Cues 而 seek），否則 0。
         * lambda 每次 createExtractors 時重評 → 換歌自動切換。
         */
        internal fun extractorsFactory(streaming: () -> Boolean) = ExtractorsFactory {
            val isStreaming = streaming()
            // runCatching keeps any exception thrown by Log.d from failing extractor creation.
            runCatching { Log.d("CarokeExo", "建立解析器 streaming=$isStreaming") }
            // The flag is read from a new DefaultExtractorsFactory on each call, so changing songs
            // switches modes without rebuilding the player.
            DefaultExtractorsFactory().setMatroskaExtractorFlags(if (isStreaming) MatroskaExtractor.FLAG_DISABLE_SEEK_FOR_CUES else 0).createExtractors()
        }

        /** 自訂緩衝：min 30s、max 50s、起播 1.5s、重緩衝後 3s，目標 32MB；不以時間門檻優先。 */
        internal fun loadControl(): DefaultLoadControl =
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    30000,
                    50000,
                    START_BUFFER_MS.toInt(),
                    3000,
                )
                .setTargetBufferBytes(33554432)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()
    }
}
