/*
 * Plays songs through a KaraokePlayer by chaining three helpers. play sets vocal mode and key
 * shift, lets the SongSwitcher begin the switch, then asks the MediaLoader to resolve the song.
 * When the media arrives, the loader callback starts playback, applies the audio profile, reports
 * the media ready and relabels the item. The switcher drives the ExoPlayer only through the
 * MediaOps adapter, and stop tears down polling, loading and the switcher in turn.
 */
package com.pelsatia.caroke.queue

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.pelsatia.caroke.catalog.AudioProfile
import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.PlayableMedia
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.toChannelLayout
import com.pelsatia.caroke.player.KaraokePlayer
import com.pelsatia.caroke.player.VocalMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Playback engine backed by a [KaraokePlayer]. */
internal class KaraokeEngine(
    private val karaoke: KaraokePlayer,
    private val scope: CoroutineScope,
    resolve: suspend (Song) -> PlayableMedia,
    describe: (CatalogException) -> String,
    /** The audio profile for a song, or null if none is available yet. */
    private val audioProfile: suspend (Song) -> AudioProfile?,
    private val labelFor: (Song) -> NowPlayingLabel.Text,
) : PlaybackEngine {
    /**
     * A getter, so each use reads the player from karaoke again rather than keeping a copy.
     */
    private val exo get() = karaoke.exoPlayer

    /**
     * The one pending profile poll, so a newer song can cancel the poll left by the previous one.
     */
    private var profileJob: Job? = null
    /**
     * Profiles found so far, keyed by song id; entries are only ever added here.
     */
    private val profiles = HashMap<String, AudioProfile>()

    private fun applyAudioProfile(song: Song) {
        // Cancelling first keeps a slow poll for the previous song from applying its profile to
        // this one.
        profileJob?.cancel()
        profiles[song.id]?.let { karaoke.setAudioProfile(it.vocalTrack, it.accompanimentGainDb); return }
        // No cached profile yet: ask again after each PROFILE_RETRY_MS delay until one exists
        // or the job is cancelled; the first one found is cached and applied.
        profileJob = scope.launch {
            for (ms in PROFILE_RETRY_MS) {
                delay(ms)
                // A null result waits for the next delay; if every delay passes without a profile,
                // nothing is cached or applied.
                audioProfile(song)?.let {
                    profiles[song.id] = it
                    karaoke.setAudioProfile(it.vocalTrack, it.accompanimentGainDb)
                    return@launch
                }
            }
        }
    }

    /**
     * Runs once media is resolved: start playback, then the profile, then tell the switcher, then
     * the label, which needs the new current media item.
     */
    private val loader = MediaLoader(scope, resolve, describe) { song, media ->
        karaoke.play(media.url, media.originalVocal.toChannelLayout(), media.headers, song.id)
        applyAudioProfile(song)
        switcher.mediaReady()
        showLabel(song)
    }
    val loadStatus: StateFlow<LoadStatus> = loader.status
    val currentSource: StateFlow<String?> = loader.source

    /**
     * Adapts the switcher's operations onto the ExoPlayer, so the switcher never touches the
     * player directly.
     */
    private val switcher = SongSwitcher(
        object : MediaOps {
            override val idle: Boolean get() = exo.playbackState == Player.STATE_IDLE
            override val hasMedia: Boolean get() = exo.mediaItemCount > 0
            override var playWhenReady: Boolean
                get() = exo.playWhenReady
                set(value) { exo.playWhenReady = value }
            override fun halt() = exo.stop()
            override fun clear() = exo.clearMediaItems()
            override fun prepare() = exo.prepare()
            override fun relabel(song: Song) = showLabel(song)
        },
    )
    override var paused: Boolean
        get() = switcher.paused
        set(value) { switcher.paused = value }

    /**
     * Mode and key are set before loading so they are already in place when the media starts.
     */
    override fun play(song: Song, mode: VocalMode, key: Int) {
        karaoke.vocalMode = mode
        karaoke.keyShift = key
        switcher.beginSwitch(song)
        loader.load(song)
    }

    /** Puts the now-playing label on the current media item, if there is one. */
    fun showLabel(song: Song) {
        // With no current media item there is nothing to label, so this does nothing.
        val current = exo.currentMediaItem ?: return
        val label = labelFor(song)
        val metadata = MediaMetadata.Builder().setTitle(label.title).setArtist(label.artist).build()
        // Rebuilds the current item with the new title and artist and swaps it in at the same
        // index.
        exo.replaceMediaItem(exo.currentMediaItemIndex, current.buildUpon().setMediaMetadata(metadata).build())
    }

    override fun restart() {
        // Seeks to the start and forces playback on, even from a paused state.
        exo.seekTo(0)
        exo.playWhenReady = true
    }

    override fun setVocalMode(mode: VocalMode) { karaoke.vocalMode = mode }

    override fun setKeyShift(semitones: Int) { karaoke.keyShift = semitones }

    override fun stop() {
        // Polling is cancelled before the loader so no late profile lands after stop.
        profileJob?.cancel()
        loader.cancel()
        switcher.end()
    }
}
