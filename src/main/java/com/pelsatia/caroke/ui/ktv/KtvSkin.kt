/*
 * Defines the selectable skins. Each skin pairs a stored key with label and description string
 * resources and maps to one KtvPalette, and fromKey turns a saved key back into a skin.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.annotation.StringRes
import com.pelsatia.caroke.R

/** 可選外觀（讓使用者挑喜歡的）。每個 skin 對應一組 [KtvPalette] 調色盤。 */
enum class KtvSkin(val key: String, @param:StringRes val label: Int, @param:StringRes val desc: Int) {
    NEON("neon", R.string.skin_neon, R.string.skin_neon_desc),
    VINYL("vinyl", R.string.skin_vinyl, R.string.skin_vinyl_desc),
    AURORA("aurora", R.string.skin_aurora, R.string.skin_aurora_desc),
    ;

    /** 此外觀對應的調色盤（見 [KtvPalette]）。 */
    internal val palette: KtvPalette
        get() = when (this) {
            NEON -> KtvPalette.NEON
            VINYL -> KtvPalette.VINYL
            AURORA -> KtvPalette.AURORA
        }

    companion object {
        val DEFAULT = NEON

        /**
         * A null or unmatched key, such as an unset preference or an unknown string, falls back to
         * NEON instead of failing.
         */
        fun fromKey(key: String?): KtvSkin = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
