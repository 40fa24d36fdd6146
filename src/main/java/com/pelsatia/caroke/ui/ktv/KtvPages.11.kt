package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Singer
import com.pelsatia.caroke.catalog.SingerQuery
import com.pelsatia.caroke.catalog.SingerRegion
import com.pelsatia.caroke.catalog.SingerType

// Singers page of the KTV screen: it filters singers by region and type,
// loads them into a grid, and shows the keyboard and the sub-page around them.
@Composable
private fun SingersPage(ktv: KtvContext, status: String) {
    val d = LocalKtvDimens.current
    val filter = ktv.singerFilter
    // OTHER is left out of the region choices here, and out of the type choices below.
    val regions = SingerRegion.entries.filterNot { it == SingerRegion.OTHER }
    val types = SingerType.entries.filterNot { it == SingerType.OTHER }
    // A stored key that matches none of the listed entries, including the OTHER key, resolves to
    // null.
    val region = regions.find { it.key == filter.region }
    val type = types.find { it.key == filter.type }
    // Starts as null, so the grid gets no list until the first query returns. It reloads whenever
    // region, type or the raw text changes, so a whitespace-only edit reloads even though the
    // trimmed query is the same.
    val singers by produceState<List<Singer>?>(null, region, type, filter.text) {
        value = ktv.catalog.singers(SingerQuery(region = region, type = type, query = filter.text.trim()))
    }
    SubPage(
        ktv,
        keyboard = { modifier ->
        KeyboardColumn(
            text = filter.text,
            hint = stringResource(R.string.ktv_singer_hint),
            placeholder = stringResource(R.string.ktv_singer_hint_abc),
            onTextChange = remember(filter, ktv) {
                {
                        newText ->
                    filter.text = newText
                    // New text starts the results again on the first page.
                    ktv.entry.pageIndex = 0
                }
            },
            modifier = modifier,
            initialFocus = ktv.initialFocus,
            content = { SingersPageKeyboardContent(ktv, status) },
        )
    },
    sub = {
        SingersPageContent(region, regions, type, types, filter, ktv)
    }, focusPanesInSub = true, main = { modifier ->
    val list = singers
    PagedGrid(
        items = list,
        pageIndex = ktv.entry.pageIndex,
        onPageIndex = remember(ktv) { { i -> ktv.entry.pageIndex = i } },
        rowHeight = d.rowHeight,
        minCellWidth = d.tileColumnMin,
        emptyMessage = stringResource(R.string.no_results),
        modifier = modifier,
        gridState = ktv.entry.gridState,
        resetKey = Triple(region, type, filter.text),
    ) { s, _, _ ->
        KtvThumbTile(
            thumb = s.avatarPic,
            placeholder = Rsc.person,
            label = s.name,
            rowHeight = d.rowHeight,
            imageOverlayFont = d.tileNameFont,
            onClick = { ktv.openLibrary(s) },
        )
    }
})
}
