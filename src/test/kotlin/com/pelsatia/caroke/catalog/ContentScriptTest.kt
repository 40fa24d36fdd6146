/*
 * Checks that contentScriptFor lets an explicit Hans or Hant script win over the country. zh-CN
 * and zh-SG read Simplified, while bare zh, zh-TW and non-Chinese locales fall to HANT_TW.
 */
package com.pelsatia.caroke.catalog

import com.pelsatia.caroke.zh.Script
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class ContentScriptTest {
    @Test
    fun anExplicitScriptWinsThenTheCountryAndOtherLanguagesReadTraditional() {
        mapOf(
            "zh-CN" to Script.HANS, "zh-SG" to Script.HANS, "zh-Hans-HK" to Script.HANS,
            "zh-TW" to Script.HANT_TW, "zh-Hant-CN" to Script.HANT_TW, "zh" to Script.HANT_TW, "en-US" to Script.HANT_TW,
        ).forEach { (tag, script) -> assertEquals(tag, script, contentScriptFor(Locale.forLanguageTag(tag))) }
    }
}
