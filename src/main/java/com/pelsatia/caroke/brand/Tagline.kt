package com.pelsatia.caroke.brand

import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.pelsatia.caroke.R

/**
 * 開屏標語：[key] 是存進偏好的鍵，[text] 是顯示的字串，[sound] 是搭配的開屏音效。
 * "room" has no sound of its own and plays the door sound.
 */
enum class Tagline(val key: String, @StringRes val text: Int, @RawRes val sound: Int) {
    DRIVE("drive", R.string.tagline_drive, R.raw.splash_drive),
    GAS("gas", R.string.tagline_gas, R.raw.splash_gas),
    JAM("jam", R.string.tagline_jam, R.raw.splash_jam),
    LANE("lane", R.string.tagline_lane, R.raw.splash_lane),
    ROAD("road", R.string.tagline_road, R.raw.splash_road),
    ROOM("room", R.string.tagline_room, R.raw.splash_door),
    STAR("star", R.string.tagline_star, R.raw.splash_star),
    WHEEL("wheel", R.string.tagline_wheel, R.raw.splash_wheel);

    /** 字形組 (R.raw.brand_text 的 "tags") 裡這句標語的鍵，與 [key] 相同。 */
    val frag: String get() = key

    companion object {
        /** null, "random" or an unknown key gives null. */
        fun fromKey(key: String?): Tagline? = entries.firstOrNull { it.key == key }

        /** 隨機挑一句，不與上一次 [last] 重複。 */
        fun random(last: Tagline?): Tagline = entries.filter { it != last }.random()
    }
}
