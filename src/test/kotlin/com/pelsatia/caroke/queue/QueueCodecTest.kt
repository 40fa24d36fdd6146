/*
 * Round-trips queue songs, requesters, vocal memory and key memory through QueueCodec, and checks
 * that wrong-version or malformed text decodes to empty values instead of failing.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.VocalMode
import org.junit.Assert.assertEquals
import org.junit.Test

class QueueCodecTest {
    /**
     * The two songs differ in every field, including an empty fourth value, so a dropped or
     * swapped field breaks equality.
     */
    private val songs = listOf(Song("10001", "海风", "林海", "song_dual.mkv", 0), Song("10002", "夜來香", "陳", "", 1))

    @Test
    fun queueStateRoundTrips() {
        assertEquals(songs, QueueCodec.decodeSongs(QueueCodec.encodeSongs(songs)))
        val requesters = listOf(null, "小美")
        assertEquals(requesters, QueueCodec.decodeRequesters(QueueCodec.encodeRequesters(requesters)))
        val memory = VocalMemory().remember("10001", VocalMode.ACCOMPANIMENT)
        assertEquals(memory, QueueCodec.decodeMemory(QueueCodec.encodeMemory(memory)))
        val keys = KeyMemory().remember("10001", -4)
        assertEquals(keys, QueueCodec.decodeKeys(QueueCodec.encodeKeys(keys)))
    }

    @Test
    fun anotherVersionOrBrokenTextDecodesToNothing() {
        // Changing only the version field from 2 to 1 must throw away the whole list rather than
        // decode part of it.
        val other = QueueCodec.encodeSongs(songs).replace("\"v\":2", "\"v\":1")
        assertEquals(emptyList<Song>(), QueueCodec.decodeSongs(other))
        // The right version with a song that has only an id is still rejected as a whole.
        assertEquals(emptyList<Song>(), QueueCodec.decodeSongs("{\"v\":2,\"songs\":[{\"id\":\"1\"}]}"))
        assertEquals(emptyList<Song>(), QueueCodec.decodeSongs("not json"))
        // An unknown mode name yields an empty memory instead of an error.
        assertEquals(VocalMemory(), QueueCodec.decodeMemory("{\"1\":\"LOUD\"}"))
        // Out-of-range keys are clamped on the way in, zero forgets the song.
        assertEquals(KeyMemory(mapOf("1" to 6)), QueueCodec.decodeKeys("{\"1\":9,\"2\":0}"))
    }
}
