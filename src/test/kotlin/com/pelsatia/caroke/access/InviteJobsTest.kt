/*
 * Runs the invite jobs through AppParts against the shared HomeService: parsing a link, verifying
 * and saving the owner code, the errors for an unknown code and for an unreachable server, and a
 * friend's quota followed by leaving. Saving is checked by building a second AccessManager over
 * the same app. The catalog's background reactions are awaited with until.
 */
package com.pelsatia.caroke.access

import android.app.Application
import com.pelsatia.caroke.AppParts
import com.pelsatia.caroke.BuildConfig
import com.pelsatia.caroke.FRIEND_CODE
import com.pelsatia.caroke.OWNER_CODE
import com.pelsatia.caroke.catalog.AccessCode
import com.pelsatia.caroke.catalog.AccessDeniedException
import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.ConnectionConfig
import com.pelsatia.caroke.catalog.HttpStatusException
import com.pelsatia.caroke.catalog.InviteLink
import com.pelsatia.caroke.catalog.NasConfig
import com.pelsatia.caroke.catalog.SyncState
import com.pelsatia.caroke.standIn
import com.pelsatia.caroke.until
import java.net.ServerSocket
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J2/J3 and J25: joining the stand-in service with an invite, who the app is there, leaving. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InviteJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val parts = AppParts(app)

    @Test
    fun anInviteLinkFillsTheFormAndTheOwnerCodeConnectsAndIsSaved() {
        // The code's spaces arrive as + signs and the server is URL-encoded; parse returns the
        // dashed upper-case code and the decoded server.
        val link = InviteLink.parse("caroke://invite?code=hqme+hqme+2345+6789&server=${URLEncoder.encode(standIn.url, "UTF-8")}")!!
        assertEquals(InviteLink(OWNER_CODE, standIn.url), link)
        // Without a link or a saved invite the form offers the build's invite server.
        assertEquals(BuildConfig.CAROKE_INVITE_SERVER_URL, parts.access.defaultServer)
        val invite = parts.access.prepare(link.code, link.server!!)!!
        val me = runBlocking { parts.access.verify(invite) }
        assertEquals("家裡" to true, me.name to me.isOwner)
        parts.access.save(invite)
        val again = AccessManager(app, NasConfig.fromBuildConfig())
        assertEquals(ConnectionConfig.Mode.INVITE to standIn.url, again.config.value.mode to again.defaultServer)
    }

    @Test
    fun anUnknownCodeAndAServerThatIsNotThereShowTheirErrors() {
        fun verify(code: String, server: String) =
            runCatching { runBlocking { parts.access.verify(parts.access.prepare(code, server)!!) } }.exceptionOrNull()
        val refused = verify("2345-6789-ABCD-EFGH", standIn.url) as AccessDeniedException
        assertEquals(AccessCode.INVITE_INVALID, refused.code)
        // Port 0 binds a free port, and closing the socket at once leaves nothing listening there.
        val nobody = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        val down = verify(OWNER_CODE, nobody)
        // The connection failure must be a CatalogException that is not an HTTP status error.
        assertTrue(down is CatalogException && down !is HttpStatusException)
        // A failed verify saves nothing.
        assertNull(parts.access.config.value.invite)
    }

    @Test
    fun meTellsTheQuotaAndRemovingTheInviteLeavesNoService() {
        parts.join(FRIEND_CODE)
        // Settings › library asks the service of the current config who the app is.
        val me = parts.access.config.value.mirrorRoute()!!.call { it.me() }
        assertEquals(listOf("friend", false, 20, "2099-12-31"), listOf(me.role, me.allowFetch, me.dailyLimit, me.expiresAt))
        // restricted turns true some time after the join, hence the wait.
        until { parts.catalog.restricted.value }
        parts.access.remove()
        assertEquals(ConnectionConfig.Mode.NONE, parts.access.config.value.mode)
        until { parts.catalog.syncState.value == SyncState.NotConfigured }
        // Once the invite is removed, the catalog has no mirror route left.
        assertNull(parts.catalog.mirrorRoute)
        until { !parts.catalog.restricted.value }
    }
}
