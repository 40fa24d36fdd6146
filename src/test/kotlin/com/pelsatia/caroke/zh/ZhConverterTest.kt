/*
 * Checks that ZhConverter turns Simplified titles into Taiwan Traditional and back without loss,
 * that searchKey gives both scripts the same lowercase Simplified key, and that text without Han
 * characters passes through convert unchanged.
 */
package com.pelsatia.caroke.zh

import org.junit.Assert.assertEquals
import org.junit.Test

class ZhConverterTest {
    private val zh = ZhConverter.fromClasspath()

    @Test
    fun convertsTitlesBothWaysAndSearchKeysMeet() {
        val hans = "后来的我们 简单爱"
        val hant = zh.convert(hans, Script.HANT_TW)
        assertEquals("後來的我們 簡單愛", hant)
        assertEquals(hans, zh.convert(hant, Script.HANS))
        assertEquals(zh.searchKey(hans), zh.searchKey(hant))
        assertEquals("后来的我们 简单爱", zh.searchKey(hant))
    }

    @Test
    fun textWithoutHanStaysAsItIs() {
        assertEquals("Yellow 2024", zh.convert("Yellow 2024", Script.HANT_TW))
        assertEquals("Yellow 2024", zh.convert("Yellow 2024", Script.HANS))
        assertEquals("yellow 2024", zh.searchKey("Yellow 2024"))
    }
}
