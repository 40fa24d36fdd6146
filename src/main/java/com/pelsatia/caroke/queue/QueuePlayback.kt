package com.pelsatia.caroke.queue

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import com.pelsatia.caroke.R
import com.pelsatia.caroke.access.accessMessageRes
import com.pelsatia.caroke.catalog.AccessDeniedException
import com.pelsatia.caroke.catalog.AudioProfile
import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.Heartbeat
import com.pelsatia.caroke.catalog.PlayableMedia
import com.pelsatia.caroke.catalog.ServiceNotConfiguredException
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.toChannelLayout
import com.pelsatia.caroke.catalog.toOriginalVocal
import com.pelsatia.caroke.player.ChannelLayout
import com.pelsatia.caroke.player.KaraokePlayer
import com.pelsatia.caroke.player.PlayerSettings
import com.pelsatia.caroke.player.TransferStats
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

private const val CACHE_SCHEME = "caroke-cache"
private const val CACHE_SOURCE = "cache"
private const val HEARTBEAT_INTERVAL_MS = 15_000L
/**
 * Retry delays in milliseconds. The first attempt is immediate, then 45 s and 120 s.
 */
internal val PROFILE_RETRY_MS = longArrayOf(0L, 45_000L, 120_000L)

/**
 * Owns the single real player (one AndroidX MediaSession) bridged to the model [QueueController] via
 * [KtvPlayer]. The engine drives [KaraokePlayer] and reacts to its natural end-of-stream.
 */
class QueuePlayback(
    context: Context,
    zh: ZhConverter,
    initialScript: Script,
    resolve: suspend (Song) -> PlayableMedia,
    prefetch: (Song) -> Unit = {},
    private val heartbeat: suspend (Heartbeat) -> Unit = {},
    /** Per-song audio profile (null when none is available). */
    audioProfile: suspend (Song) -> AudioProfile? = { null },
) {
    private val appContext = context.applicationContext
    private val heartbeatScope: CoroutineScope = MainScope()
    private val label = NowPlayingLabel(zh)

    /** The underlying karaoke player. */
    internal val karaoke: KaraokePlayer = KaraokePlayer(appContext)
    private val scope: CoroutineScope = MainScope()

    // Prefer the karaoke engine's local cache: a song played before streams from disk; otherwise fall back
    // to the resolved stream URL. A cached song without a known channel layout is served with UNKNOWN.
    private val resolveOrCached: suspend (Song) -> PlayableMedia = { song ->
        val cachedLayout = withContext(Dispatchers.IO) {
            // Returns null when the song is not cached, which falls through to resolve.
            if (karaoke.isCached(song.id)) karaoke.cachedChannelLayout(song.id) ?: ChannelLayout.UNKNOWN else null
        }
        cachedLayout?.let {
            // The "cache" sourceId is what updatePrefetch checks to skip downloading a song that
            // is already on disk.
            PlayableMedia(url = "$CACHE_SCHEME:///${song.id}", headers = emptyMap(), originalVocal = it.toOriginalVocal(), sourceId = CACHE_SOURCE)
        } ?: resolve(song)
    }

    private val engine: KaraokeEngine = KaraokeEngine(
        karaoke = karaoke,
        scope = scope,
        resolve = resolveOrCached,
        describe = ::describe,
        audioProfile = audioProfile,
        labelFor = { song -> label.of(song, script) },
    )

    // Player prefs. Read live through a callback so a changed setting applies without rebuilding the controller.
    private val playerSettings = PlayerSettings(appContext)
    val controller: QueueController = QueueController(
        engine = engine,
        store = PrefsQueueStore(appContext),
        resetKeyEachSong = { playerSettings.keyResetEachSong },
        onQueued = prefetch,
    )
    /** Expose the engine's loading/buffering state so the UI can show a definite spinner, not a frozen-looking video. */
    val loadStatus: StateFlow<LoadStatus> = engine.loadStatus
    fun transferStats(): TransferStats = karaoke.transferStats()
    /** Expose the engine's current-source diagnostic for a small UI caption. */
    val currentSource: StateFlow<String?> = engine.currentSource
    /** One concise, user-facing line for a failed track. */
    internal fun describe(error: CatalogException): String = when (error) {
        is ServiceNotConfiguredException -> appContext.getString(R.string.player_no_service)
        is AccessDeniedException -> appContext.getString(accessMessageRes(error.code))
        else -> error.message.orEmpty()
    }

    /** Output script. Changing it re-renders the current song's on-screen title via the live label generator. */
    var script: Script = initialScript
        set(value) {
            // Setting the same script again does not re-render the label.
            if (field == value) return
            field = value
            // With no current song there is no label to refresh.
            controller.state.value.queue.current?.let { engine.showLabel(it.song) }
        }
    // Transport commands on this player are routed to the controller rather than straight to
    // ExoPlayer.
    val player: Player = KtvPlayer(karaoke.exoPlayer, controller::handle)

    val session: MediaSession = MediaSession.Builder(appContext, player)
        .setCallback(MediaKeyCallback(controller))
        .also { b -> launchIntent()?.let { b.setSessionActivity(it) } }
        .build()

    private var prefetchJob: Job? = null
    private var prefetchingFor: String? = null
    private var cachedCurrent: String? = null

    // Heartbeat: periodic position pings (~15 s) while playing, plus immediate pings on transport events.
    private var heartbeatLoop: Job? = null

    init {
        // Notified when the current song has been fully cached; only then is the next song prefetched, so it
        // never competes with the current playback.
        karaoke.onCurrentCached = { key ->
            cachedCurrent = key
            updatePrefetch()
        }
        // Queue changes (next/remove/clear/reorder) also recompute the next song.
        scope.launch { controller.state.collect { updatePrefetch() } }

        // Ping the host when playback stops or ends and on every play/pause change; advance the queue at the end.
        karaoke.exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The ping is sent before onSongEnded advances the queue, so it still carries the
                // id of the song that just ended.
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) sendHeartbeat()
                if (playbackState == Player.STATE_ENDED) controller.onSongEnded()
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Only a play transition starts the service; pausing leaves it as it is.
                if (isPlaying) startService()
                sendHeartbeat()
                // Run a 15 s position loop only while playing; stop on pause.
                heartbeatLoop?.cancel()
                // Runs on heartbeatScope rather than scope, so heartbeat pings are kept apart from
                // playback and prefetch coroutines.
                heartbeatLoop = if (isPlaying) heartbeatScope.launch {
                    while (isActive) {
                        delay(HEARTBEAT_INTERVAL_MS)
                        sendHeartbeat()
                    }
                } else null
            }
        })

    }

    private fun updatePrefetch() {
        val queue = controller.state.value.queue
        val curId = queue.current?.song?.id
        // Fully cached-aware: only prefetch the next song once the current one finished caching, never the
        // currently-playing song (cachedCurrent gates on its completion).
        val next = queue.upcoming.firstOrNull()?.song?.takeIf { curId != null && cachedCurrent == curId }
        // Calling again with the same next song, or with none while nothing is prefetching, is a
        // no-op, so repeated state emissions do not restart a running download.
        if (next?.id == prefetchingFor) return
        prefetchJob?.cancel()
        // Set before the coroutine starts, so calls that arrive while the song is still resolving
        // are also deduplicated.
        prefetchingFor = next?.id
        if (next == null) {
            karaoke.prefetch(null); return
        }
        prefetchJob = scope.launch {
            val resolved = try {
                resolveOrCached(next)
            } catch (e: CatalogException) {
                null
            }
            // Skip the download when the next song is already cached or could not be resolved.
            if (resolved == null || resolved.sourceId == CACHE_SOURCE) {
                karaoke.prefetch(null)  // must actively stop: stale prefetch must not keep downloading
            } else {
                karaoke.prefetch(next.id, resolved.url, resolved.headers, resolved.originalVocal.toChannelLayout())
            }
        }
    }

    /** Forward one position sample to the host (best-effort). An unset or non-positive duration is reported
     *  as 0, and isPlaying is sent along with the position. */
    private fun sendHeartbeat() {
        val exo = karaoke.exoPlayer
        val raw = exo.duration
        val dur = if (raw == C.TIME_UNSET || raw <= 0L) 0L else raw
        val id = controller.state.value.queue.current?.song?.id
        // A negative position is reported as 0.
        val hb = Heartbeat(id, exo.currentPosition.coerceAtLeast(0L), dur, exo.isPlaying)
        // Failures are swallowed, so a failing host call never cancels heartbeatScope or stops the
        // loop.
        heartbeatScope.launch { runCatching { heartbeat(hb) } }
    }

    private fun startService() {
        // startService can throw, for example when the app is not allowed to start services at
        // that moment, so a failure is ignored.
        runCatching { appContext.startService(Intent(appContext, PlaybackService::class.java)) }
    }

    private fun launchIntent(): PendingIntent? {
        // Without a launcher activity the session is built without a session activity.
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName) ?: return null
        // Android requires a mutability flag on PendingIntent; the intent needs no later changes,
        // so it is immutable.
        return PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }
}
