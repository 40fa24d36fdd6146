package com.pelsatia.caroke.player

import android.content.Context
import android.content.SharedPreferences

/**
 * User-tunable playback settings persisted as SharedPreferences; use [observeVideoDelay] to react
 * when the video delay changes.
 */
class PlayerSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Video delay in ms, clamped by [VideoDelay.clampMs]. */
    var videoDelayMs: Long
        get() = VideoDelay.clampMs(prefs.getLong(KEY_VIDEO_DELAY, 0L))
        set(value) = prefs.edit().putLong(KEY_VIDEO_DELAY, VideoDelay.clampMs(value)).apply()

    /** When true, each newly loaded song starts at key 0 instead of keeping the previous offset. */
    var keyResetEachSong: Boolean
        get() = prefs.getBoolean(KEY_KEY_RESET, false)
        set(value) = prefs.edit().putBoolean(KEY_KEY_RESET, value).apply()

    /**
     * Registers [onChange] for video-delay changes and returns the unregister [AutoCloseable].
     * Skips other keys so a change to e.g. [keyResetEachSong] doesn't trigger a delay re-apply.
     */
    fun observeVideoDelay(onChange: (Long) -> Unit): AutoCloseable {
        // Re-reads through the getter so [onChange] always gets the clamped value, not the raw
        // stored one.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_VIDEO_DELAY) onChange(videoDelayMs)
        }
        // SharedPreferences holds listeners weakly; the returned AutoCloseable keeps the only
        // strong reference, so the caller must retain it.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return AutoCloseable { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    private companion object {
        const val FILE = "player"
        /**
         * Renaming a key orphans stored values; reads then fall back to 0 ms and false.
         */
        const val KEY_VIDEO_DELAY = "video_delay_ms"
        const val KEY_KEY_RESET = "key_reset_each_song"
    }
}
