package com.pelsatia.caroke.catalog

import com.pelsatia.caroke.player.ChannelLayout
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter
import java.util.Locale

/** Map the backend DTO to the app-model [Song]. */
fun CatalogSong.toSong(): Song = Song(
    id = number,
    title = name,
    singer = singer,
    fileName = fileName,
    voiceChannel = voiceChannel,
)

/** Map the app-model [Song] back to the backend DTO; fields the [Song] lacks keep their defaults. */
fun Song.toCatalogSong(): CatalogSong = CatalogSong(
    number = id,
    name = title,
    singer = singer,
    fileName = fileName,
    voiceChannel = voiceChannel,
)

/**
 * Return a copy of this [Song] with title and singer converted to [script] for display.
 */
fun ZhConverter.display(song: Song, script: Script): Song = song.copy(
    title = convert(song.title, script),
    singer = convert(song.singer, script),
)

/**
 * Both mappings use exhaustive whens, so adding a constant to either enum will not compile until
 * both directions handle it.
 */
fun OriginalVocal.toChannelLayout(): ChannelLayout = when (this) {
    OriginalVocal.LEFT -> ChannelLayout.ORIGINAL_LEFT
    OriginalVocal.RIGHT -> ChannelLayout.ORIGINAL_RIGHT
    OriginalVocal.UNKNOWN -> ChannelLayout.UNKNOWN
}

fun ChannelLayout.toOriginalVocal(): OriginalVocal = when (this) {
    ChannelLayout.ORIGINAL_LEFT -> OriginalVocal.LEFT
    ChannelLayout.ORIGINAL_RIGHT -> OriginalVocal.RIGHT
    ChannelLayout.UNKNOWN -> OriginalVocal.UNKNOWN
}

/**
 * Derive the target [Script] for a given [locale], used at song-display time.
 *
 * It reads one [Locale]'s language/script/country fields: non-Chinese locales get
 * Traditional, an explicit Hans/Hant script wins, otherwise CN/SG map to Simplified.
 */
fun contentScriptFor(locale: Locale): Script {
    // Non-Chinese locales always get Traditional.
    if (locale.language != "zh") return Script.HANT_TW
    if (locale.script == "Hans") return Script.HANS
    if (locale.script == "Hant") return Script.HANT_TW
    // A Chinese locale with no explicit script and a country other than CN or SG, including an
    // empty country, gets Traditional.
    return if (locale.country in setOf("CN", "SG")) Script.HANS else Script.HANT_TW
}
