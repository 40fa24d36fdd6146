/*
 * Specializes LanFirstRoute for MirrorClient, probing each side with ping under a timeout. create
 * builds a route from configured URLs, with a separate header set for each side. forInvite builds
 * a one-sided route from an invite, picking the side by whether the validated URL's host is a LAN
 * address.
 */
package com.pelsatia.caroke.catalog

import java.net.URI

/**
 * 下載服務的內外網路由：[LanFirstRoute] 的 [MirrorClient] 版，探測 = [MirrorClient.ping]。
 */
class MirrorRoute(
    lan: MirrorClient?,
    remote: MirrorClient?,
    probeTimeoutMs: Int = 1500,
    recheckMs: Long = 60_000,
    clock: () -> Long = { System.currentTimeMillis() },
) : LanFirstRoute<MirrorClient>(lan, remote, { it.ping(probeTimeoutMs) }, recheckMs, clock) {
    companion object {
        /**
         * 兩個網址都空 → null。遠端網址必須是 https://。
         * [sharedKey]（X-Caroke-Key）與 [inviteCode] 的標頭內外網都帶；
         * [remoteHeaders] 只帶在外網。
         */
        fun create(
            remoteUrl: String,
            lanUrl: String,
            remoteHeaders: Map<String, String> = emptyMap(),
            sharedKey: String = "",
            inviteCode: String = "",
        ): MirrorRoute? {
            require(remoteUrl.isBlank() || remoteUrl.trim().startsWith("https://", ignoreCase = true)) {
                "下載服務遠端網址必須是 https://"
            }
            val keyHeaders = if (sharedKey.isNotBlank()) {
                mapOf(MirrorClient.KEY_HEADER to sharedKey)
            } else emptyMap<String, String>()
            val clientHeaders = keyHeaders + InviteCode.headers(inviteCode)
            val lan = lanUrl.takeIf { it.isNotBlank() }?.let { MirrorClient(it, HttpClient(clientHeaders)) }
            val remote = remoteUrl.takeIf { it.isNotBlank() }
                ?.let { MirrorClient(it, HttpClient(remoteHeaders + clientHeaders)) }
            // Returning null here means the constructor's require, which needs at least one side,
            // always holds.
            if (lan == null && remote == null) return null
            return MirrorRoute(lan, remote)
        }

        /**
         * 由邀請碼與服務網址建單條路由：區網位址 → 只走內網，否則 → 只走外網。
         *
         * @throws IllegalArgumentException 碼或網址不合法
         */
        fun forInvite(server: String, inviteCode: String): MirrorRoute {
            val headers = InviteCode.headers(inviteCode)
            // An empty header map from InviteCode.headers is treated as an invalid code.
            require(headers.isNotEmpty()) { "邀請碼格式不正確" }
            val url = requireNotNull(ServiceUrl.fromInput(server)) { "服務網址必須是 https://（區網位址除外）" }
            val client = MirrorClient(url, HttpClient(headers))
            // Only one side is ever set here, so lanFailed changes nothing and call never falls
            // back.
            return if (ServiceUrl.isLanHost(URI(url).host)) MirrorRoute(client, null)
            else MirrorRoute(null, client)
        }
    }
}
