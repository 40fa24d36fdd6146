/*
 * Checks that OpenListClient path joins cannot leave the root, that NasSource tries the file name
 * before the number, and that NAS download links are rebased onto the configured server.
 */
package com.pelsatia.caroke.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NasRulesTest {
    @Test
    fun openListPathsJoinWithSingleSlashesAndStayUnderTheRoot() {
        assertEquals("http://nas.local:5244", OpenListClient.normalizeServer("http://nas.local:5244/"))
        assertEquals("/KTV/songs/1.mkv", OpenListClient.child("/KTV/songs/", "1.mkv"))
        // An empty root joins as /.
        assertEquals("/1.mkv", OpenListClient.child("", "1.mkv"))
        listOf("a/b", "..", "").forEach { name ->
            assertThrows(name, IllegalArgumentException::class.java) { OpenListClient.child("/KTV", name) }
        }
        // A root that contains .. is refused as well as a bad name.
        assertThrows(IllegalArgumentException::class.java) { OpenListClient.child("/KTV/../etc", "1.mkv") }
        // The song's file name is tried first and the number with .mkv second, and an unsafe file
        // name is skipped.
        assertEquals(listOf("k01.mkv", "7.mkv"), NasSource.candidateNames(CatalogSong("7", "", "", fileName = "k01.mkv")))
        assertEquals(listOf("7.mkv"), NasSource.candidateNames(CatalogSong("7", "", "", fileName = "../x.mkv")))
    }

    @Test
    fun downloadLinksAreRebasedOntoTheServerOthersKeptAsTheyAre() {
        val server = "https://nas.example/base"
        assertEquals("$server/d/KTV/1.mkv?sign=x", NasSource.playbackUrl(server, "http://nas-lan:5244/d/KTV/1.mkv?sign=x"))
        // The /base prefix already in the link is not doubled, and hosts outside /d/ and /p/ paths
        // stay as they are.
        assertEquals("$server/p/KTV/1.mkv", NasSource.playbackUrl(server, "http://nas-lan:5244/base/p/KTV/1.mkv"))
        assertEquals("https://cdn.example/1.mkv", NasSource.playbackUrl(server, "https://cdn.example/1.mkv"))
    }
}
