/*
 * Links the TV to a remote-control server and keeps the connected phones in step with the player.
 * After start(), one loop sends a state snapshot each time the conflated stateTrigger is
 * signalled, and also every STATE_INTERVAL_MS while playing so the position keeps moving. The
 * signals come from controller state changes, player play or stop events, volume changes and Room
 * messages. Incoming text from the client goes through handle: room, phone-list, marquee and fx
 * messages update ui, and commands go to the dispatcher, which answers the sender with a toast
 * built by describe and may announce the outcome on the TV. The client runs only after start() and
 * while prefs are enabled.
 */
package com.pelsatia.caroke.remote

import android.content.Context
import android.media.AudioManager
import androidx.media3.common.Player
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.MirrorRoute
import com.pelsatia.caroke.catalog.RouteNetwork
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.queue.QueuePlayback
import com.pelsatia.caroke.ui.ktv.KtvSkinSettings
import com.pelsatia.caroke.ui.ktv.keyShiftLabel
import com.pelsatia.caroke.zh.ZhConverter
import kotlin.math.roundToInt
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/** The TV side of the phone remote: connects to the room server, pushes the now-playing
 *  state to the phones, and hands their commands to the queue controller. Every title on the
 *  pushed state is rendered through [zh]. */
class RemoteHub(
    context: Context,
    private val catalog: CatalogRepository,
    private val playback: QueuePlayback,
    private val zh: ZhConverter,
) : RemoteControls {
    /**
     * The application context serves settings, strings and system services, so the hub keeps no
     * reference to the context it was given.
     */
    private val appContext = context.applicationContext
    private val settings = RemoteSettings(appContext)
    private val skins = KtvSkinSettings(appContext)
    /**
     * The music stream volume is read for each snapshot and written by phone volume commands.
     */
    private val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val fxPlayer = FxPlayer(appContext)
    /**
     * The controller collection, the push loop and command handling all run in this scope on the
     * main thread, so they interleave only at suspension points and never run in parallel.
     */
    private val scope = MainScope()

    /**
     * This is read again on every access, so the endpoint and LAN-failure report follow the
     * catalog's current mirror route; null leaves the client with no endpoint.
     */
    private val route: MirrorRoute?
        get() = catalog.mirrorRoute

    // Phone commands reach the queue only through the TV's own controller.
    private val controller = playback.controller
    /**
     * Turns command messages into CommandOutcome values; song lookups by id go to the catalog, and
     * volume changes go to setVolume here.
     */
    private val dispatcher = RemoteDispatcher(
        actions = ControllerActions(
            controller = controller,
            lookup = { id -> catalog.song(id)?.toSong() },
            volume = ::setVolume,
        ),
    )

    /**
     * Starts from the saved prefs; status, phones, marquee, fx and toasts all flow through this
     * object.
     */
    override val ui = RemoteUiState(settings.load())

    /**
     * The endpoint and token are passed as lambdas, so the client reads the current route and
     * saved token rather than values fixed at construction.
     */
    private val client = RemoteClient(
        scope = scope,
        endpoint = {
            route?.client()?.let { RemoteEndpoint(baseUrl = it.server, headers = it.http.extraHeaders) }
        },
        token = { settings.token },
        listener = object : RemoteClient.Listener {
            override fun onNotConfigured() {
                ui.status.value = RemoteStatus.NotConfigured
            }

            override fun onConnecting() {
                // A Connected status is left in place, and only other states switch to Connecting.
                if (ui.status.value !is RemoteStatus.Connected) ui.status.value = RemoteStatus.Connecting
            }

            override fun onMessage(text: String) = handle(text)

            override fun onDisconnected(reason: String) {
                // The phone list is cleared because the server is no longer reporting it; the
                // status carries the reason.
                ui.status.value = RemoteStatus.Retrying(reason)
                ui.phones.value = emptyList()
            }
        },
        subprotocol = "Caroke-Android/0.3.628+f5c4a38",
        onWsFailure = { _ -> route?.takeIf { it.network == RouteNetwork.LAN }?.lanFailed() },
    )

    // Wakes the state push; while playing, a timed wait also refreshes the position.
    private val stateTrigger = Channel<Unit>(Channel.CONFLATED)
    /**
     * Guards start() against a second call and keeps applyEnabled a no-op until the listeners and
     * push loop exist.
     */
    private var started = false

    /** Start the link, the state push and the event listeners. Runs once. */
    fun start() {
        if (started) return
        started = true
        // Every controller state emission becomes a wake-up; the conflated channel merges a burst
        // into one pending signal.
        scope.launch {
            controller.state.collect { stateTrigger.trySend(Unit) }
        }
        // Only play and playback-state changes wake the push; position movement is covered by the
        // timed wait.
        playback.player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                if (events.containsAny(Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    stateTrigger.trySend(Unit)
                }
            }
        })
        // Push loop. While playing, the wait ends on a trigger or after 5000 ms, so an unchanged
        // playing song still sends a snapshot every 5 s; when paused, nothing is sent until the
        // next trigger.
        scope.launch {
            while (true) {
                // Triggers that arrive while disconnected are consumed without sending; the Room
                // message sends its own trigger, so the first snapshot goes out after connecting.
                if (ui.status.value is RemoteStatus.Connected) client.send(RemoteProtocol.state(snapshot()))
                if (playback.player.isPlaying) withTimeoutOrNull(STATE_INTERVAL_MS) { stateTrigger.receive() }
                else stateTrigger.receive()
            }
        }
        // Called last, so the client starts only once started is true and the listeners are in
        // place.
        applyEnabled()
    }

    override fun updatePrefs(transform: (RemotePrefs) -> RemotePrefs) {
        val previous = ui.prefs.value
        val new = transform(previous)
        // Equal prefs return here, avoiding a save and any client restart.
        if (new == previous) return
        ui.prefs.value = new
        settings.save(new)
        // Turning the marquee off also drops what is already showing or pending.
        if (!new.marqueeEnabled) ui.clearMarquee()
        // The client is toggled only when enabled changes, so other pref edits leave the link
        // alone.
        if (new.enabled != previous.enabled) applyEnabled()
    }

    override fun kick(phoneId: String) {
        client.send(RemoteProtocol.kick(phoneId))
        // The phone is removed locally at once instead of waiting for the next Phones message; the
        // send result is ignored.
        ui.phones.value = ui.phones.value.filter { it.phoneId != phoneId }
    }

    override fun rotate() {
        // Not connected: drop the token and reconnect instead.
        if (!client.send(RemoteProtocol.rotate())) {
            // The client's token lambda then yields null for the reconnect.
            settings.token = null
            client.reconnect()
        }
    }

    private fun applyEnabled() {
        // Prefs changed before start() are stored but do not start the client.
        if (!started) return
        if (ui.prefs.value.enabled) {
            fxPlayer.warmUp()
            client.start()
        } else {
            client.stop()
            ui.status.value = RemoteStatus.Off
            ui.phones.value = emptyList()
            ui.clearMarquee()
        }
    }

    private fun handle(text: String) {
        // Messages that do not parse are dropped silently.
        val msg = RemoteProtocol.parse(text) ?: return
        when (msg) {
            is RemoteIncoming.Room -> {
                // Saves the room token, then triggers a push so phones get the state without
                // waiting for another event.
                settings.token = msg.token
                ui.status.value = RemoteStatus.Connected(msg.room, msg.joinUrl)
                stateTrigger.trySend(Unit)
            }

            is RemoteIncoming.Phones -> {
                // Only newly seen phoneIds get a join toast, and departures are silent. With known
                // {a,b} and an incoming [b,c], one toast goes out for c and the list becomes
                // [b,c].
                val known = ui.phones.value.map { it.phoneId }.toSet()
                msg.list.filter { it.phoneId !in known }.forEach {
                    ui.tvToast(appContext.getString(R.string.remote_tv_joined, it.name))
                }
                ui.phones.value = msg.list
            }

            is RemoteIncoming.Command -> scope.launch {
                // The reply goes only to a known sender, and a TV toast appears only when tvNotice
                // returns text.
                val outcome = dispatcher.handle(msg)
                msg.from?.let { reply(it.phoneId, describe(outcome)) }
                tvNotice(outcome, msg.from)?.let { ui.tvToast(it) }
            }

            is RemoteIncoming.Marquee -> {
                // The master switch, enforced here.
                if (!ui.prefs.value.marqueeEnabled) {
                    // With the switch off, the sender is told so; when offerMarquee refuses the
                    // text, the sender is told it is full.
                    msg.from?.let { reply(it.phoneId, appContext.getString(R.string.remote_toast_marquee_off)) }
                } else if (!ui.offerMarquee(msg.text, msg.style, msg.from)) {
                    msg.from?.let { reply(it.phoneId, appContext.getString(R.string.remote_toast_marquee_full)) }
                }
            }

            is RemoteIncoming.Fx -> {
                val prefs = ui.prefs.value
                // The sound plays only when fx is enabled, but ui.addFx is called either way.
                if (prefs.fxEnabled) fxPlayer.play(msg.kind, prefs.fxVolume)
                ui.addFx(msg.kind, msg.from)
            }
        }
    }

    /**
     * Sends a toast addressed to a single phone.
     */
    private fun reply(phoneId: String, text: String) {
        client.send(RemoteProtocol.toast(phoneId, text))
    }

    /**
     * Uses the same script conversion as the snapshot, so toasts and the phone list show the same
     * title text.
     */
    private fun title(song: Song): String = zh.convert(song.title, playback.script)

    /**
     * The when is exhaustive over CommandOutcome, so a new outcome type must get a toast string
     * here.
     */
    private fun describe(outcome: CommandOutcome): String = when (outcome) {
        is CommandOutcome.Added -> if (outcome.started) {
            appContext.getString(R.string.remote_toast_started, title(outcome.song))
        } else {
            appContext.getString(R.string.remote_toast_added, title(outcome.song), outcome.position)
        }
        is CommandOutcome.Inserted -> appContext.getString(R.string.remote_toast_inserted, title(outcome.song))
        is CommandOutcome.Removed -> appContext.getString(R.string.remote_toast_removed, title(outcome.song))
        is CommandOutcome.MovedToTop -> appContext.getString(R.string.remote_toast_top, title(outcome.song))
        is CommandOutcome.Moved -> appContext.getString(R.string.remote_toast_moved, title(outcome.song), outcome.position)
        CommandOutcome.Paused -> appContext.getString(R.string.remote_toast_paused)
        CommandOutcome.Resumed -> appContext.getString(R.string.remote_toast_resumed)
        is CommandOutcome.Skipped -> appContext.getString(R.string.remote_toast_skipped, title(outcome.song))
        is CommandOutcome.Restarted -> appContext.getString(R.string.remote_toast_restarted, title(outcome.song))
        is CommandOutcome.Vocal -> appContext.getString(
            if (outcome.mode == VocalMode.ORIGINAL) R.string.remote_toast_vocal_original else R.string.remote_toast_vocal_backing,
        )
        is CommandOutcome.Volume -> appContext.getString(R.string.remote_toast_volume, outcome.percent)
        is CommandOutcome.Key -> appContext.getString(R.string.remote_toast_key, keyShiftLabel(outcome.semitones))
        is CommandOutcome.SongNotFound -> appContext.getString(R.string.remote_toast_song_not_found, outcome.number)
        CommandOutcome.EntryNotFound -> appContext.getString(R.string.remote_toast_entry_not_found)
        CommandOutcome.NothingPlaying -> appContext.getString(R.string.remote_toast_nothing_playing)
        is CommandOutcome.Invalid -> appContext.getString(R.string.remote_toast_invalid, outcome.op)
    }

    /** The line shown to the people in the room, or null for outcomes that are not announced
     *  or come from a phone without a name. */
    private fun tvNotice(outcome: CommandOutcome, from: RemotePhone?): String? {
        // An absent or unnamed sender returns null; only Added, Inserted, Skipped and Key are
        // announced.
        val name = from?.name ?: return null
        return when (outcome) {
            is CommandOutcome.Added -> appContext.getString(R.string.remote_tv_added, name, title(outcome.song))
            is CommandOutcome.Inserted -> appContext.getString(R.string.remote_tv_inserted, name, title(outcome.song))
            is CommandOutcome.Skipped -> appContext.getString(R.string.remote_tv_skipped, name)
            is CommandOutcome.Key -> appContext.getString(R.string.remote_tv_key, name, keyShiftLabel(outcome.semitones))
            else -> null
        }
    }

    /**
     * Built at send time from the controller's current state and the live player.
     */
    private fun snapshot(): RemoteSnapshot {
        val state = controller.state.value
        val player = playback.player
        val script = playback.script
        return RemoteSnapshot(
            now = state.queue.current?.let { np ->
                NowSnapshot(
                    number = np.song.id,
                    title = zh.convert(np.song.title, script),
                    artist = zh.convert(np.song.singer, script),
                    by = np.by,
                    positionMs = player.currentPosition.coerceAtLeast(0L),
                    durationMs = player.duration.takeIf { it > 0 } ?: 0L,
                    playing = player.isPlaying,
                )
            },
            queue = state.queue.upcoming.map { entry ->
                QueueItemSnapshot(
                    id = entry.key.toString(),
                    number = entry.song.id,
                    title = zh.convert(entry.song.title, script),
                    artist = zh.convert(entry.song.singer, script),
                    by = entry.by,
                )
            },
            vocal = if (state.vocalMode == VocalMode.ORIGINAL) "original" else "backing",
            volume = volume(),
            skin = skins.skin.key,
            key = state.keyShift,
        )
    }

    private fun volume(): Int {
        // The max is raised to at least 1 to avoid dividing by zero. At 7 of 15, 7 × 100 / 15 =
        // 46.67 rounds to 47.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max).roundToInt()
    }

    /**
     * Maps a percent back to a stream step: 47 with a max of 15 gives 7.05, which becomes 7.
     */
    private fun setVolume(percent: Int) {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Exceptions from setStreamVolume are swallowed, and the push is still triggered, so
        // phones see whatever volume is actually set.
        runCatching {
            // Flags 0: no system volume panel is shown.
            audio.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (percent * max / 100f).roundToInt(),
                0,
            )
        }
        stateTrigger.trySend(Unit)
    }

    private companion object {
        /**
         * The longest gap between snapshots while playing.
         */
        const val STATE_INTERVAL_MS = 5_000L
    }
}
