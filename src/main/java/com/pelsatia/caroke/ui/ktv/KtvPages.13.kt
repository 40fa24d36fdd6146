package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong

/** 子頁：左欄影片控制、右欄歌曲清單，標題旁顯示歌曲數。
 * [filter] 或曲庫歌數變動時重新載入清單。 */
@Composable
private fun SongListPage(
    ktv: KtvContext,
    status: String,
    title: String,
    filter: KtvPage,
    query: suspend (CatalogRepository) -> List<CatalogSong>,
) {
    // Collected only to key the reload below; the count itself is not shown.
    val catalogSize by ktv.catalog.songCount.collectAsState()
    // Keyed on filter and catalogSize, so switching pages or changing the catalog reruns the
    // query; stays null until the first result, so the header shows no count while loading.
    val songs = produceState<List<CatalogSong>?>(null, filter, catalogSize) {
        value = query(ktv.catalog)
    }
    SubPage(
        ktv,
        left = { VideoColumn(ktv, status, it) },
        header = { TitleBlock(title, songs.value?.let { stringResource(R.string.song_count, it.size) }) },
    ) { pageModifier ->
        SongPages(ktv, songs.value, pageModifier)
    }
}

/** 清單欄的最小寬度；不依列數排版時放寬為十倍。 */
@Composable
private fun listColumnMin(): Dp =
    with(LocalKtvDimens.current) { if (fitRows) songColumnMin else songColumnMin * 10 }
