package com.pelsatia.caroke.brand

import android.media.AudioManager

/** 開屏音效何時可以出聲。 */
object SplashSoundPolicy {
    /**
     * Plays only when the setting is on, motion is full (reduced motion stays silent), no call or
     * ringtone holds the audio ([audioMode] normal) and the ringer is normal (not silent or
     * vibrate).
     */
    fun shouldPlay(enabled: Boolean, motion: MotionMode, audioMode: Int, ringerMode: Int): Boolean =
        enabled &&
            motion is MotionMode.Full &&
            audioMode == AudioManager.MODE_NORMAL &&
            ringerMode == AudioManager.RINGER_MODE_NORMAL
}
