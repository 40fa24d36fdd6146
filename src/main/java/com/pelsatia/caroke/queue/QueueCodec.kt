/*
 * Converts queue songs, requester names, per-song vocal modes and per-song key shifts to JSON text
 * and back, so they can be stored as plain strings. Song lists carry a version number, and a list
 * with any other version decodes as empty. Every decoder goes through parse. It returns a fallback
 * for null, empty or malformed text, so JSON errors never reach callers. Vocal modes are stored by
 * enum name, and names that match no mode are dropped when read.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.VocalMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Versioned plain-text serialization for queue state. */
object QueueCodec {
    /**
     * Raising this makes every song list saved under the old value decode as empty.
     */
    private const val VERSION = 2

    fun encodeSongs(songs: List<Song>): String = JSONObject()
        .put("v", VERSION)
        .put(
            "songs",
            JSONArray().apply {
                songs.forEach { song ->
                    put(
                        JSONObject()
                            .put("id", song.id)
                            .put("title", song.title)
                            .put("singer", song.singer)
                            .put("file", song.fileName)
                            .put("voice", song.voiceChannel),
                    )
                }
            },
        ).toString()

    fun decodeSongs(text: String?): List<Song> = text.parse(emptyList()) { json ->
        val root = JSONObject(json)
        // optInt yields 0 for a missing "v", so unversioned text is also rejected; this return
        // leaves decodeSongs itself, which works because parse is inline.
        if (root.optInt("v") != VERSION) return emptyList()
        // getJSONArray and getString throw on a missing field, and parse turns that into an empty
        // list, so one bad entry drops every song; "file" and "voice" are optional and default to
        // "" and 0.
        val array = root.getJSONArray("songs")
        List(array.length()) { index ->
            array.getJSONObject(index).let { entry ->
                Song(
                    id = entry.getString("id"),
                    title = entry.getString("title"),
                    singer = entry.getString("singer"),
                    fileName = entry.optString("file"),
                    voiceChannel = entry.optInt("voice"),
                )
            }
        }
    }

    fun encodeRequesters(requesters: List<String?>): String =
        JSONArray().apply { requesters.forEach { put(it ?: JSONObject.NULL) } }.toString()

    fun decodeRequesters(text: String?): List<String?> = text.parse(emptyList()) { json ->
        val array = JSONArray(json)
        // isNull is checked first so JSON null entries come back as Kotlin null rather than as
        // text.
        List(array.length()) { index -> if (array.isNull(index)) null else array.optString(index) }
    }

    fun encodeMemory(memory: VocalMemory): String =
        JSONObject().apply { memory.choices.forEach { (songId, mode) -> put(songId, mode.name) } }.toString()

    fun decodeMemory(text: String?): VocalMemory = text.parse(VocalMemory()) { json ->
        val root = JSONObject(json)
        // Entries whose stored name matches no VocalMode are skipped rather than failing the whole
        // map.
        VocalMemory(
            root.keys().asSequence().mapNotNull { songId ->
                enumOrNull<VocalMode>(root.optString(songId))?.let { songId to it }
            }.toMap(),
        )
    }

    fun encodeKeys(keys: KeyMemory): String =
        JSONObject().apply { keys.keys.forEach { (songId, key) -> put(songId, key) } }.toString()

    fun decodeKeys(text: String?): KeyMemory = text.parse(KeyMemory()) { json ->
        val root = JSONObject(json)
        // Each key is folded into a fresh KeyMemory, and a non-numeric value reads as 0 through
        // optInt.
        root.keys().asSequence().fold(KeyMemory()) { keys, songId ->
            keys.remember(songId, root.optInt(songId))
        }
    }

    /**
     * Only JSONException is caught; any other exception from decode still propagates.
     */
    private inline fun <T> String?.parse(fallback: T, decode: (String) -> T): T =
        if (isNullOrEmpty()) fallback else try {
            decode(this)
        } catch (_: JSONException) {
            fallback
        }

    /**
     * The match is exact and case-sensitive, and null is returned when no constant has that name.
     */
    private inline fun <reified E : Enum<E>> enumOrNull(name: String): E? =
        enumValues<E>().firstOrNull { it.name == name }
}
