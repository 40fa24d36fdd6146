package com.pelsatia.caroke.catalog

/**
 * Resolves a song by asking the mirror for a request, sending it upstream and
 * reading the playable address from the reply.
 */
class DirectSource(
    private val route: MirrorRoute,
    private val upstream: HttpClient = HttpClient(),
) : CatalogSource {
    override val id: String = ID

    override fun resolve(song: CatalogSong): PlayableMedia {
        val opaque = route.call { it.direct(song.number) }
        // The mirror's opaque request is forwarded unchanged, with the body as UTF-8 bytes.
        val device = upstream.post(opaque.url, opaque.contentType, opaque.body.toByteArray())
        val address = IgebaApi.parseAddress(IgebaApi.parseResult(device))
        // A channel of 0 in the reply means none was given, so the song's own catalog channel is
        // used.
        val channel = address.voiceChannel.takeIf { it != 0 } ?: song.voiceChannel
        return PlayableMedia(
            url = address.url,
            headers = emptyMap(),
            originalVocal = originalVocalOf(channel),
            sourceId = ID,
        )
    }

    companion object {
        const val ID = "direct"
    }
}
