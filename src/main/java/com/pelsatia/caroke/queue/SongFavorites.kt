/*
 * Pure helpers over a favorites list matched by song id; each call returns a new list, leaving the
 * input untouched.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song

/** Favorite songs, newest first, capped at [LIMIT]. */
object SongFavorites {
    const val LIMIT = 500

    fun contains(favorites: List<Song>, id: String): Boolean =
        favorites.any { it.id == id }

    /**
     * Adding puts the song first, so with 500 favorites the oldest one at the end is dropped.
     */
    fun toggle(favorites: List<Song>, song: Song): List<Song> =
        if (contains(favorites, song.id)) {
            remove(favorites, song.id)
        } else {
            (listOf(song) + favorites).take(LIMIT)
        }

    fun remove(favorites: List<Song>, id: String): List<Song> =
        favorites.filterNot { it.id == id }
}
