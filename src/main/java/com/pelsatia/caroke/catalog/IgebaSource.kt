package com.pelsatia.caroke.catalog

/**
 * [CatalogSource] over [IgebaApi]: resolves today's address for a song's number together with its
 * voice channel.
 */
class IgebaSource(private val api: IgebaApi) : CatalogSource {

    override val id = "igeba"

    override fun resolve(song: CatalogSong): PlayableMedia {
        val address = api.address(song.number)
        // The address lookup's channel wins unless it is zero or missing; then the song's own is used.
        val channel = address.voiceChannel.takeIf { it != 0 } ?: song.voiceChannel
        // The media carries no extra headers and is tagged with this source's id.
        return PlayableMedia(address.url, emptyMap(), originalVocalOf(channel), id)
    }
}
