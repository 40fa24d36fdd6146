package com.pelsatia.caroke.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class InviteRulesTest {
    @Test
    fun inviteCodeNormalizesTypedFormsAndRejectsLookalikes() {
        // Case, spaces and dashes are ignored, and the 16 symbols are regrouped into four blocks
        // of four.
        assertEquals("ABCD-EFGH-JKLM-NPQR", InviteCode.normalize(" abcd efgh-jklm npqr "))
        assertEquals("ABCD-EFGH-JKLM-NPQR", InviteCode.normalize("ABCDEFGHJKLMNPQR"))
        // 15 and 17 symbols, and 0 / O / 1 / I, which the alphabet leaves out.
        listOf("ABCD-EFGH-JKLM-NPQ", "ABCD-EFGH-JKLM-NPQRS", "ABCD-EFGH-JKLM-NPQ0", "ABCD-EFGH-JKLM-NPQO", "IBCD-EFGH-JKLM-NPQ1")
            .forEach { assertNull(it, InviteCode.normalize(it)) }
        // A code that fails to normalize gives no headers rather than an error.
        assertEquals(emptyMap<String, String>(), InviteCode.headers("ABCD"))
    }

    @Test
    fun serviceUrlAllowsPlainHttpOnlyOnLanHosts() {
        // Private hosts get plain http: 192.168.x and 172.31.x lie in private ranges, and the
        // trailing slash is dropped.
        assertEquals("http://192.168.1.20:8080", ServiceUrl.fromInput("192.168.1.20:8080/"))
        assertEquals("http://172.31.0.5", ServiceUrl.fromInput("172.31.0.5"))
        assertEquals("http://nas.local", ServiceUrl.fromInput("nas.local"))
        assertEquals("http://127.0.0.1:5000", ServiceUrl.fromInput("HTTP://127.0.0.1:5000"))
        assertEquals("https://songs.example.com", ServiceUrl.fromInput("songs.example.com"))
        assertEquals("https://172.32.0.5", ServiceUrl.fromInput("172.32.0.5"))
        // Plain http to a public host, credentials, a query, another scheme and blank input all
        // give null.
        listOf("http://songs.example.com", "http://172.32.0.5", "https://user:pw@songs.example.com", "https://songs.example.com/?a=1", "ftp://nas.local", " ")
            .forEach { assertNull(it, ServiceUrl.fromInput(it)) }
    }

    @Test
    fun inviteRouteTakesOneSideByHostAndCarriesTheCode() {
        val lan = MirrorRoute.forInvite("192.168.1.20:8080", "abcd efgh jklm npqr")
        assertTrue(lan.isOnLan())
        // The route normalizes the typed host and the spaced code the same way fromInput and
        // InviteCode.normalize do.
        assertEquals("http://192.168.1.20:8080", lan.client().server)
        assertEquals(mapOf(InviteCode.HEADER to "ABCD-EFGH-JKLM-NPQR"), lan.client().http.extraHeaders)
        assertFalse(MirrorRoute.forInvite("songs.example.com", "ABCDEFGHJKLMNPQR").isOnLan())
        // Where the parsers give null, forInvite throws instead.
        assertThrows(IllegalArgumentException::class.java) { MirrorRoute.forInvite("songs.example.com", "ABCD") }
        assertThrows(IllegalArgumentException::class.java) { MirrorRoute.forInvite("http://songs.example.com", "ABCDEFGHJKLMNPQR") }
    }

    @Test
    fun inviteLinkNeedsAValidCodeAndDropsOnlyABadServer() {
        assertEquals(
            InviteLink("ABCD-EFGH-JKLM-NPQR", "http://192.168.1.20:8080"),
            InviteLink.parse("caroke://invite?code=abcd+efgh+jklm+npqr&server=192.168.1.20%3A8080"),
        )
        assertEquals(
            InviteLink("ABCD-EFGH-JKLM-NPQR", null),
            InviteLink.parse("CAROKE://INVITE?code=ABCDEFGHJKLMNPQR&server=http%3A%2F%2Fsongs.example.com"),
        )
        // A missing or short code, a wrong scheme or a broken percent escape gives null.
        listOf("caroke://invite?code=ABCD", "https://invite?code=ABCDEFGHJKLMNPQR", "caroke://invite?server=nas.local", "caroke://invite?code=%zz")
            .forEach { assertNull(it, InviteLink.parse(it)) }
    }
}
