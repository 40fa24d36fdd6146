package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Song

/**
 * Favorites state for song actions; null when no favorites are provided, in which case the
 * favorite action is hidden.
 */
val LocalFavorites = compositionLocalOf<FavoritesUi?> { null }

/** Heart toggle for [song], or null when no favorites wiring exists. */
@Composable
fun favoriteAction(song: Song): SongAction? {
    // With no FavoritesUi provided, returning null lets callers hide the heart entirely.
    val ui = LocalFavorites.current ?: return null
    // Membership is by song id, and it sets the label, icon and selected state together.
    val fav = ui.ids.contains(song.id)
    return SongAction(
        label = stringResource(if (fav) R.string.favorite_added else R.string.favorite_add),
        icon = if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        onClick = { ui.toggle(song) },
        toggle = true,
        selected = fav,
    )
}
