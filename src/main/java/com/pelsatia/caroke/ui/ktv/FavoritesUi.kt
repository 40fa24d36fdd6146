package com.pelsatia.caroke.ui.ktv

import com.pelsatia.caroke.catalog.Song

/** Favorite-song state for the UI: the favorite ids and a toggle. */
class FavoritesUi(
    val ids: Set<String>,
    val toggle: (Song) -> Unit,
)
