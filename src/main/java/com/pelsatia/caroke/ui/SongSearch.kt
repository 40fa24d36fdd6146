/*
 * Keeps a song search's inputs and its results in Compose state. selectLength and resultsFor
 * together mark when the results are stale.
 */
package com.pelsatia.caroke.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.pelsatia.caroke.catalog.CatalogSong

/**
 * 歌曲搜尋狀態 — 關鍵字、語系、歌名長度、結果、結果對應的 key 收在這一個物件：
 * [selectLength] 一步改長度 + 作廢舊結果。
 * 有 [Saver]，交給 rememberSaveable 還原。
 */
class SongSearch(query: String, language: String?, titleLength: Int? = null) {
    var query by mutableStateOf(query)
    var language by mutableStateOf(language)
    var titleLength by mutableStateOf(titleLength)
    var results by mutableStateOf<List<CatalogSong>>(emptyList())
    /**
     * The key the results belong to. Null means they are stale. Its type holds no length, so a
     * length change has to clear it.
     */
    var resultsFor by mutableStateOf<Pair<String, String?>?>(null)

    /** 切歌名長度：改值 + 作廢結果。 */
    fun selectLength(length: Int?) {
        // If the length has not changed, the current results stay valid.
        if (titleLength == length) return
        titleLength = length
        resultsFor = null
    }

    companion object {
        /**
         * Only the inputs are saved, so results and resultsFor restart empty. The length is stored
         * as a string, and a missing or non-numeric value restores as null.
         */
        val Saver: Saver<SongSearch, Any> = listSaver(
            save = { listOf(it.query, it.language, it.titleLength?.toString()) },
            restore = {
                SongSearch(
                    query = (it[0] as String?).orEmpty(),
                    language = it[1] as String?,
                    titleLength = (it.getOrNull(2) as String?)?.toIntOrNull(),
                )
            },
        )
    }
}
