package com.pelsatia.caroke.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.Singer

/**
 * Grid item content for the singer at a grid index; index must be in range for items.
 */
internal class SingerBrowserItem(
    private val items: List<Singer>,
    private val label: (String) -> String,
    private val catalog: CatalogRepository,
    private val onOpen: (Singer) -> Unit,
    private val focus: (String) -> Modifier,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val singer = items[index]
        // The click lambda is remembered per onOpen and singer, so the same instance is reused
        // until either changes.
        PhoneSingerCard(
            singer,
            label(singer.name),
            catalog.getSingerImages(),
            index,
            remember(onOpen, singer) { { onOpen(singer) } },
            focus(singerKey(singer)),
        )
    }
}
