package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Playlist

/**
 * Binds one playlist to the open callback so it can be remembered per tile.
 */
internal class PlaylistOpenAction(
    private val onOpen: (Playlist) -> Unit,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() = onOpen(playlist)
}
