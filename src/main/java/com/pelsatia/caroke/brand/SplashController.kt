/*
 * Holds splash state as Compose state. onColdStart or preview calls start, which builds a
 * SplashRequest from the motion mode, sound policy, next tagline and player video delay, and
 * showing is true while that request exists. skip only raises a counter that other code reads.
 * finish releases the sound, clears the request and restores homeProgress.
 */
package com.pelsatia.caroke.brand

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelsatia.caroke.player.PlayerSettings

/** 開屏控制：每 process 只在首次冷啟動播一次，另可預覽。 */
class SplashController(private val context: Context) {
    private val settings = BrandSettings(context)
    private var playedThisProcess = false

    var request: SplashRequest? by mutableStateOf<SplashRequest?>(null)
        private set
    val showing: Boolean get() = request != null

    /** 過渡到 Home 版型的進度：開屏開始時為 0，結束時回到 1。 */
    var homeProgress by mutableFloatStateOf(1f)

    /** 開屏顯示中每按一下「略過」遞增。 */
    var skips by mutableIntStateOf(0)
        private set

    /** 冷啟動：整個 process 只播一次。 */
    fun onColdStart() {
        if (playedThisProcess) return
        // The flag is set before start(), so later cold-start calls on this instance return early.
        playedThisProcess = true
        start()
    }

    /** 預覽：未在顯示中時播放一次。 */
    fun preview() {
        // start() replaces request without releasing its sound, so previews are refused while one
        // is showing.
        if (showing) return
        start()
    }

    fun skip() {
        // Skip presses made while no splash is showing are dropped and not carried into the next
        // one.
        if (showing) skips++
    }

    fun finish() {
        // The sound is released before the request that holds it is dropped.
        request?.sound?.release()
        request = null
        homeProgress = 1f
    }

    private fun start() {
        val motion = MotionMode.fromAnimatorScale(
            animatorScale(),
        )
        val mgr = context.getSystemService(AudioManager::class.java)!!
        val shouldPlay = SplashSoundPolicy.shouldPlay(
            enabled = settings.splashSound,
            motion = motion,
            audioMode = mgr.mode,
            ringerMode = mgr.ringerMode,
        )
        // The tagline is taken once per splash, and its sound field chooses the SplashSound clip.
        val tagline = settings.nextTagline()
        // Home progress drops to 0 as each splash starts; finish() returns it to 1. Skips count
        // from 0 for each splash, so an earlier skip doesn't end this one at once.
        homeProgress = 0f
        skips = 0
        request = SplashRequest(
            tagline = tagline,
            motion = motion,
            avDelayMs = PlayerSettings(context).videoDelayMs,
            sound = if (shouldPlay) SplashSound(context, tagline.sound) else null,
        )
    }

    /**
     * When the setting is absent the fallback is 1f, which fromAnimatorScale turns into Full(speed
     * = 1f).
     */
    private fun animatorScale(): Float =
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        )
}
