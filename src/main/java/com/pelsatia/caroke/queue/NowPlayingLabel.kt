package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter

/**
 * The song metadata shown by the player, converted per the active [Script].
 */
class NowPlayingLabel(private val zh: ZhConverter) {

    data class Text(val title: String, val artist: String)

    /**
     * Title and singer both go through the same conversion, so the label always matches the chosen
     * script.
     */
    fun of(song: Song, script: Script): Text = Text(
        title = zh.convert(song.title, script),
        artist = zh.convert(song.singer, script),
    )
}
