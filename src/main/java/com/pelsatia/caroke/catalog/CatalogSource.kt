package com.pelsatia.caroke.catalog

/** How a [CatalogSong] becomes something the player can open. */
interface CatalogSource {
    val id: String

    /**
     * Null when this source does not hold the song, so [MediaResolver] asks the next one.
     * @throws SongUnavailableException when the song cannot be played via this route.
     */
    fun resolve(song: CatalogSong): PlayableMedia?

    /**
     * Runs a full resolve only to test it; only SongUnavailableException counts as unavailable,
     * and any other failure propagates.
     */
    fun isAvailable(song: CatalogSong): Boolean =
        try {
            resolve(song) != null
        } catch (e: SongUnavailableException) {
            false
        }
}

/** Maps a voice channel number to the side that carries the original vocal. */
fun originalVocalOf(voiceChannel: Int): OriginalVocal =
    when (voiceChannel) {
        // Channel 1 maps to right and 2 to left; anything else, including 0, is unknown.
        1 -> OriginalVocal.RIGHT
        2 -> OriginalVocal.LEFT
        else -> OriginalVocal.UNKNOWN
    }
