/*
 * Checks AccessManager on its own over a plain Application. prepare rejects bad codes and servers
 * and normalizes good ones. save persists an invite that a second manager reads back, and remove
 * clears it. Each AccessCode must map to its own string resource.
 */
package com.pelsatia.caroke.access

import android.app.Application
import com.pelsatia.caroke.catalog.AccessCode
import com.pelsatia.caroke.catalog.ConnectionConfig
import com.pelsatia.caroke.catalog.NasConfig
import com.pelsatia.caroke.catalog.SavedInvite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccessManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun prepareNeedsACodeAndAServerInThePublicBuildAndSavedInvitesComeBack() {
        val access = AccessManager(context, NasConfig.fromBuildConfig())
        assertEquals(ConnectionConfig.Mode.NONE, access.config.value.mode)
        assertNull(access.prepare("ABCDEFGHJKLMNPQR", ""))
        assertNull(access.prepare("ABCD", "nas.local"))
        // A full-length code with an http URL to that host is refused too, while a bare host and
        // port is accepted below with http added.
        assertNull(access.prepare("ABCDEFGHJKLMNPQR", "http://songs.example.com"))
        val invite = access.prepare("abcd efgh jklm npqr", "nas.local:8080")
        assertEquals(SavedInvite("ABCD-EFGH-JKLM-NPQR", "http://nas.local:8080"), invite)

        val seen = mutableListOf<ConnectionConfig>()
        access.onChange = { seen += it }
        access.save(invite!!)
        assertEquals(invite, AccessManager(context, NasConfig.fromBuildConfig()).config.value.invite)
        access.remove()
        // onChange fired once on save and once on remove, in that order.
        assertEquals(listOf(invite, null), seen.map { it.invite })
        assertNull(AccessManager(context, NasConfig.fromBuildConfig()).config.value.invite)
    }

    @Test
    fun everyDenialCodeHasItsOwnMessage() {
        for (code in AccessCode.entries) {
            // The resource name must be access_ followed by the code's wire value.
            assertEquals("access_${code.wire}", context.resources.getResourceEntryName(accessMessageRes(code)))
        }
    }
}
