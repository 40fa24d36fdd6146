package com.pelsatia.caroke.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessDeniedTest {
    @Test
    fun onlyA401Or403WithAKnownWireCodeIsAnAccessDenial() {
        val expired = HttpStatusException.of(403, """{"error":"邀請碼已過期","code":"invite_expired"}""") as AccessDeniedException
        assertEquals(AccessCode.INVITE_EXPIRED, expired.code)
        assertEquals("邀請碼已過期", expired.message)
        assertFalse(expired.code.invalidatesInvite)
        // A blank error text falls back to the wire code, never to an empty message.
        val missing = HttpStatusException.of(401, """{"error":" ","code":"invite_missing"}""") as AccessDeniedException
        assertEquals("存取被拒（invite_missing）", missing.message)
        assertTrue(missing.code.invalidatesInvite)
        for (code in AccessCode.entries) {
            assertEquals(code, (HttpStatusException.of(403, """{"code":"${code.wire}"}""") as AccessDeniedException).code)
        }
        listOf(403 to """{"code":"banned"}""", 403 to """{"code":"PAUSED"}""", 429 to """{"code":"daily_limit"}""", 403 to "Forbidden")
            .forEach { (status, body) ->
                val plain = HttpStatusException.of(status, body)
                assertFalse(body, plain is AccessDeniedException)
                assertEquals(httpStatusMessage(status), plain.message)
            }
    }

    @Test
    fun routeFallsBackToRemoteOnLanFailureButNotOnDenialOrMissingSong() {
        var now = 0L
        val calls = mutableListOf<String>()
        val route = LanFirstRoute("lan", "remote", probe = { true }, recheckMs = 1_000, clock = { now })
        val failLan: (String) -> String = { calls += it; if (it == "lan") throw CatalogException("down") else it }
        assertEquals("remote", route.call(failLan))
        assertEquals("remote", route.call { it }) // the failure is remembered until the next probe
        now = 1_000
        assertTrue(route.isOnLan())
        for (e in listOf(AccessDeniedException(403, "", AccessCode.PAUSED, null), SongUnavailableException("none"))) {
            calls.clear()
            assertThrows(e.javaClass) { route.call { calls += it; throw e } }
            assertEquals(listOf("lan"), calls)
        }
        assertFalse(LanFirstRoute("lan", "remote", probe = { false }).isOnLan())
    }
}
