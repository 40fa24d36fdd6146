/*
 * Checks RemoteProtocol.parse on raw JSON strings. Each input in the first test must come back
 * null, while a command, a phone roster and a marquee must parse into the expected RemoteIncoming
 * values.
 */
package com.pelsatia.caroke.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RemoteProtocolTest {
    @Test
    fun malformedOrUnknownMessagesGiveNull() {
        // Each string is also the assertion message, so a failure names the input that parsed.
        listOf(
            "not json", "[1,2]", """{"op":"add"}""", """{"t":"dance"}""",
            """{"t":"room","room":"AB12CD","joinUrl":"http://x/r"}""", // no token
            """{"t":"fx","kind":"fireworks"}""",
            """{"t":"marquee","text":"   "}""",
        ).forEach { assertNull(it, RemoteProtocol.parse(it)) }
    }

    @Test
    fun commandsAndRostersAreReadLeniently() {
        val cmd = RemoteProtocol.parse("""{"t":"cmd","op":"dance","number":10001.0,"id":"","from":{"phoneId":"p1","name":" "}}""")
        // The unknown op leaves op null but keeps rawOp, 10001.0 comes back as the text "10001",
        // and the blank name becomes "?".
        assertEquals(
            RemoteIncoming.Command(op = null, rawOp = "dance", number = "10001", from = RemotePhone("p1", "?", "")),
            cmd,
        )
        val phones = RemoteProtocol.parse("""{"t":"phones","list":[{"name":"no id"},{"phoneId":"p2","name":"Amy","color":"#fff"},3]}""")
        // Only the entry with a phoneId survives; the one lacking it and the bare 3 are dropped.
        assertEquals(RemoteIncoming.Phones(listOf(RemotePhone("p2", "Amy", "#fff"))), phones)
        val long = "  " + "🎤".repeat(45) + "  "
        val marquee = RemoteProtocol.parse("""{"t":"marquee","text":"$long","style":"sideways"}""") as RemoteIncoming.Marquee
        // The 45 emoji sit between blanks, so parsing is expected to trim them and then cut to
        // MARQUEE_MAX_CHARS.
        assertEquals("🎤".repeat(RemoteProtocol.MARQUEE_MAX_CHARS), marquee.text)
        // The unknown style "sideways" falls back to SCROLL.
        assertEquals(MarqueeStyle.SCROLL, marquee.style)
    }
}
