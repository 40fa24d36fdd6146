// Stand-in for the app's home service (stubs/, not part of the app): the invite check every home
// service call (and the remote-control relay's TV side) runs first, answering with the wire codes the app
// parses (AccessDeniedException), and the per-invite quotas.
package com.pelsatia.caroke.stubs

import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

/** A refused call: [status] with the JSON body `{error, code}` (or `{reason}` when [code] is null). */
class Denied(val status: Int, val code: String?, message: String) : Exception(message)

class Access(private val data: () -> ServiceData) {
    /** Songs each invite started today (invite code -> day -> song numbers). */
    private val played = ConcurrentHashMap<String, Pair<LocalDate, MutableSet<String>>>()

    /**
     * The invite a request carries in X-Caroke-Invite, or the built-in owner for a matching X-Caroke-Key;
     * [header] reads a request header.
     */
    fun check(header: (String) -> String?): StubInvite {
        val raw = header(INVITE_HEADER)
        if (raw == null) {
            val key = header(KEY_HEADER) ?: throw Denied(401, "invite_missing", "缺少邀請碼")
            val shared = data().setting("shared_key")
            if (shared.isEmpty() || key != shared) throw Denied(401, "invite_invalid", "內建金鑰不正確")
            return BUILT_IN
        }
        val invite = normalize(raw)?.let { data().invites[it] } ?: throw Denied(401, "invite_invalid", "邀請碼無效")
        when {
            invite.status == "disabled" -> throw Denied(403, "invite_disabled", "邀請碼已停用")
            invite.expired -> throw Denied(403, "invite_expired", "邀請碼已過期（${invite.expires}）")
            invite.status == "paused" -> throw Denied(403, "paused", "服務暫停中")
        }
        return invite
    }

    /** A restricted invite may not fetch songs outside its library list. */
    fun checkFetch(invite: StubInvite, number: String) {
        val library = invite.library ?: return
        if (number !in library) throw Denied(403, "fetch_not_allowed", "這個邀請只能點歌庫裡的歌")
    }

    /** Counts [number] as started today by [invite]; over its daily limit throws daily_limit. */
    fun countPlay(invite: StubInvite, number: String) {
        val today = LocalDate.now()
        val (_, songs) = played.compute(invite.code) { _, v -> v?.takeIf { it.first == today } ?: (today to HashSet()) }!!
        synchronized(songs) {
            val limit = invite.dailyLimit
            if (number !in songs && limit != null && songs.size >= limit) {
                throw Denied(403, "daily_limit", "今天已點滿 $limit 首")
            }
            songs += number
        }
    }

    fun todayCount(invite: StubInvite): Int =
        played[invite.code]?.takeIf { it.first == LocalDate.now() }?.second?.let { synchronized(it) { it.size } } ?: 0

    companion object {
        const val INVITE_HEADER = "X-Caroke-Invite"
        const val KEY_HEADER = "X-Caroke-Key"
        const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        /** Who a matching X-Caroke-Key (a built-in build) is. */
        val BUILT_IN = StubInvite("", "內建", "owner", true, null, null, null, "active", false, null)

        /** `XXXX-XXXX-XXXX-XXXX`, or null when [raw] is no invite code. */
        fun normalize(raw: String): String? =
            raw.filterNot { it == '-' || it.isWhitespace() }.uppercase()
                .takeIf { it.length == 16 && it.all(ALPHABET::contains) }?.chunked(4)?.joinToString("-")
    }
}
