package com.pelsatia.caroke

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.pelsatia.caroke.catalog.contentScriptFor
import com.pelsatia.caroke.zh.Script

/**
 * The in-app language.
 *
 * [SYSTEM] is only a reset: it clears the per-app tag so the OS language applies again.
 */
enum class AppLanguage(
    private val tag: String?,
) {
    SYSTEM(null),
    ZH_TW("zh-TW"),
    ZH_CN("zh-CN"),
    ;

    fun apply() {
        // A null tag maps to the empty list, which clears the per-app locale so the OS language
        // applies again.
        val toSet = tag?.let(LocaleListCompat::forLanguageTags) ?: LocaleListCompat.getEmptyLocaleList()
        AppCompatDelegate.setApplicationLocales(toSet)
    }

    companion object {
        /** What the chrome should speak: an explicit zh locale, or `SYSTEM` until one is set. */
        fun current(): AppLanguage {
            val app = AppCompatDelegate.getApplicationLocales()[0] ?: return SYSTEM
            // Any explicit locale whose script is not Hans, including non-Chinese ones, reads as
            // ZH_TW.
            return if (contentScriptFor(app) == Script.HANS) ZH_CN else ZH_TW
        }
    }
}
