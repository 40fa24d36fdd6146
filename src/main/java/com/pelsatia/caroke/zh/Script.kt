package com.pelsatia.caroke.zh

/** 目標字形：簡體或繁體（台灣慣用）。 */
enum class Script {
    /** 簡體。 */
    HANS,

    /** 繁體（台灣慣用：詞彙+字形轉換）。 */
    HANT_TW,
}
