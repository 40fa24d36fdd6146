/*
 * Builds the search keyboard's key list for either mode, cuts it into eight-column rows, applies a
 * pressed key to the query text, and sizes rows for the vertical layout; all functions are
 * stateless.
 */
package com.pelsatia.caroke.ui.ktv

/**
 * 包廂搜尋鍵盤：注音（ㄅ–ㄩ）或 A-Z/1-9/0＋空白；8 欄固定，切換、刪除、清除鍵在最後。
 */
object SearchKeyboard {
    const val COLUMNS = 8 // 固定
    const val ROWS = 5 // 橫排鍵列數（每種模式 40 鍵 ÷ 8 欄）
    /**
     * For example, with available 700, gap 10 and key 100, rowHeight gives (700 − 60) / 7 ≈ 91.4,
     * which stays under the cap.
     */
    const val COLUMN_ROWS = 7 // 直排模式鍵列；rowHeight 以此計算

    /**
     * This range holds 37 letters, and adding the 3 tail keys makes 40.
     */
    private val ZHUYIN = (0x3105..0x3129).map { KeyboardKey.Letter(it.toChar()) }
    /**
     * 26 + 9 + 1 + 1 = 37 keys, the same count as Zhuyin, so both modes have 5 full rows.
     */
    private val ABC = ('A'..'Z').map { KeyboardKey.Letter(it) } + ('1'..'9').map { KeyboardKey.Letter(it) } + KeyboardKey.Letter('0') + KeyboardKey.Space
    private val TAIL = listOf(KeyboardKey.Switch, KeyboardKey.Delete, KeyboardKey.Clear)

    fun keys(mode: KeyboardMode): List<KeyboardKey> = (if (mode == KeyboardMode.ZHUYIN) ZHUYIN else ABC) + TAIL

    /** 依 [COLUMNS] 切成鍵列。 */
    fun rows(mode: KeyboardMode): List<List<KeyboardKey>> = keys(mode).chunked(COLUMNS)

    /**
     * 鍵的輸出行為：字元直接附加、SPACE 加空白、
     * DELETE 刪一個 code point、CLEAR 清空；SWITCH 不改值。
     */
    fun apply(text: String, key: KeyboardKey): String = when (key) {
        is KeyboardKey.Letter -> text + key.char
        KeyboardKey.Space -> text + " "
        KeyboardKey.Switch -> text
        // Steps back one code point so that a surrogate pair is removed whole.
        KeyboardKey.Delete -> if (text.isEmpty()) text else text.substring(0, text.offsetByCodePoints(text.length, -1))
        KeyboardKey.Clear -> ""
    }

    /**
     * 鍵列高度：[COLUMN_ROWS] 列等高、gap×(COLUMN_ROWS-1) 縫隙，高度封頂 [key]。
     */
    fun rowHeight(available: Float, key: Float, gap: Float): Float =
        minOf(key, (available - gap * (COLUMN_ROWS - 1)) / COLUMN_ROWS)
}
