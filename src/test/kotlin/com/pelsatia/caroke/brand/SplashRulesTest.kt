package com.pelsatia.caroke.brand

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SplashRulesTest {
    @Test fun soundPlaysOnlyWithTheSettingOnFullMotionAndANormalRinger() {
        val full = MotionMode.Full(speed = 1f)
        val normal = AudioManager.RINGER_MODE_NORMAL
        assertTrue(SplashSoundPolicy.shouldPlay(true, full, AudioManager.MODE_NORMAL, normal))
        assertFalse(SplashSoundPolicy.shouldPlay(false, full, AudioManager.MODE_NORMAL, normal))
        assertFalse(SplashSoundPolicy.shouldPlay(true, MotionMode.Reduced, AudioManager.MODE_NORMAL, normal))
        assertFalse(SplashSoundPolicy.shouldPlay(true, full, AudioManager.MODE_NORMAL, AudioManager.RINGER_MODE_SILENT))
        assertFalse(SplashSoundPolicy.shouldPlay(true, full, AudioManager.MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE))
        assertFalse(SplashSoundPolicy.shouldPlay(true, full, AudioManager.MODE_IN_CALL, normal))
    }

    @Test fun randomTaglineNeverRepeatsTheLast() {
        for (last in Tagline.entries) repeat(50) { assertNotEquals(last, Tagline.random(last)) }
    }

    @Test fun everyTaglineHasOneLyricSlotPerGlyphOfItsRun() {
        val text = BrandText.parse(File("src/main/res/raw/brand_text.json").readText())
        for (tagline in Tagline.entries) {
            val glyphs = text.tag(tagline).glyphs.map { it.char }
            assertEquals(tagline.name, glyphs, SplashTimeline.lyricSlots(tagline).map { it.char })
        }
    }
}
