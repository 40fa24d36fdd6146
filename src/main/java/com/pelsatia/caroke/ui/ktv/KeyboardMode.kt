package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.os.ConfigurationCompat
import com.pelsatia.caroke.catalog.contentScriptFor
import com.pelsatia.caroke.zh.Script
import java.util.Locale

/** Which keyboard the search input shows. */
enum class KeyboardMode {
    /**
     * With exactly two modes, toggled is its own inverse, and ordered always returns both modes
     * once.
     */
    ZHUYIN, ABC;

    /** The other primary mode. */
    fun toggled(): KeyboardMode = if (this == ZHUYIN) ABC else ZHUYIN

    companion object {
        /**
         * Initial mode for a content script: Simplified → ABC; anything
         * else → Zhuyin.
         */
        fun defaultFor(script: Script): KeyboardMode =
            if (script == Script.HANS) ABC else ZHUYIN

        /** Convenience for composables: derives the mode from the current locale. */
        @Composable
        fun default(): KeyboardMode {
            // This is the first configured locale. The JVM default is used when the list is empty.
            val locale = ConfigurationCompat.getLocales(LocalConfiguration.current)[0]
                ?: Locale.getDefault()
            // Only a Simplified script yields ABC; every other script starts on Zhuyin.
            return defaultFor(contentScriptFor(locale))
        }

        /** The modes with [first] listed first, followed by its toggle. */
        fun ordered(first: KeyboardMode): List<KeyboardMode> = listOf(first, first.toggled())
    }
}
