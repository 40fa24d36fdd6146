/*
 * Keeps the singer filter's region, type and text in Compose state, so changing any of them
 * recomposes the readers. Its saver restores only these three values.
 */
package com.pelsatia.caroke.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.pelsatia.caroke.catalog.SingerRegion
import com.pelsatia.caroke.catalog.SingerType

/**
 * 歌手篩選狀態：[region]、[type] 與文字篩選 [text]。
 * 有 [Saver]，交給 rememberSaveable 還原。
 */
class SingerFilter(region: SingerRegion? = null, type: SingerType? = null, text: String = "") {
    var region by mutableStateOf(region)
    var type by mutableStateOf(type)
    var text by mutableStateOf(text)
    /** 上次載入時的篩選條件；null = 尚未載入。 */
    var loadedFor: Triple<SingerRegion?, SingerType?, String>? = null

    companion object {
        /**
         * Enums are saved by name and found by name again on restore. A name with no matching
         * entry comes back as null. loadedFor is not saved, so a restored filter starts with it
         * null.
         */
        val Saver: Saver<SingerFilter, Any> = listSaver(
            save = { listOf(it.region?.name, it.type?.name, it.text) },
            restore = {
                SingerFilter(
                    region = (it[0] as String?)?.let { n -> SingerRegion.entries.firstOrNull { r -> r.name == n } },
                    type = (it[1] as String?)?.let { n -> SingerType.entries.firstOrNull { t -> t.name == n } },
                    text = (it[2] as String?).orEmpty(),
                )
            },
        )
    }
}
