package com.pelsatia.caroke.catalog

import com.pelsatia.caroke.BuildConfig

/**
 * OpenList 連線設定。唱歌服務走兩段路由：LAN 直連優先 → 外網（僅 https，帶 CF-Access service token）。
 * mirror* 與 [sharedKey] 交給 Livola 的 [MirrorRoute]，與主 OpenList 路由分開。
 */
data class NasConfig(
    val remoteUrl: String, val lanUrl: String,
    val username: String, val password: String, val root: String,
    val cfAccessClientId: String = "", val cfAccessClientSecret: String = "",
    val mirrorUrl: String = "", val mirrorLanUrl: String = "",
    val sharedKey: String = "",
) {
    /** 外網 client 用的標頭（CF Access service token）；id 與 secret 皆有值才帶。 */
    val remoteHeaders: Map<String, String>
        get() = if (cfAccessClientId.isNotBlank() && cfAccessClientSecret.isNotBlank())
            /**
             * Both id and secret must be set, or no headers are sent at all.
             */
            mapOf("CF-Access-Client-Id" to cfAccessClientId, "CF-Access-Client-Secret" to cfAccessClientSecret)
        else emptyMap()

    /** remote 或 LAN 任一有填即視為啟用主 OpenList 路由。 */
    val enabled: Boolean get() = remoteUrl.isNotBlank() || lanUrl.isNotBlank()

    /**
     * 組出兩段路由（LAN 直連優先 → 外網）。非 https 的 remote 與空白 lanUrl 不建 client；
     * 建立過程出錯回 null。
     */
    fun route(): NasRoute? {
        if (!enabled) return null
        // Any exception while building clients yields null instead of propagating.
        return runCatching {
            // A blank username means no auth even when a password is set.
            val auth = OpenListAuth(username, password).takeIf { username.isNotBlank() }
            val lan = lanUrl.ifBlank { null }?.let { OpenListClient(it, auth) }
            // Only an https remote gets a client. An http remote leaves it null while enabled
            // stays true, so both clients can be null.
            val remote = remoteUrl.takeIf { it.startsWith("https://", ignoreCase = true) }
                ?.let { OpenListClient(it, auth, HttpClient(remoteHeaders)) }
            NasRoute(lan, remote)
        }.getOrNull()
    }

    /**
     * Livola 服務 route：交給 [MirrorRoute] 建立；建立失敗回 null。
     * [inviteCode] 預設空字串。
     */
    fun mirrorRoute(inviteCode: String = ""): MirrorRoute? = runCatching {
        // This runs on every read of hasService and usable, building a new MirrorRoute each time.
        MirrorRoute.create(mirrorUrl, mirrorLanUrl, remoteHeaders, sharedKey, inviteCode)
    }.getOrNull()

    /** Livola [MirrorRoute] 建得起來即有服務。 */
    val hasService: Boolean get() = mirrorRoute() != null

    /** 有任何可用服務都可唱歌（主 OpenList 路由或 Livola）。 */
    val usable: Boolean get() = enabled || hasService

    companion object {
        /** 由建置時的 BuildConfig.CAROKE_* 設定組成；公開版皆為空字串（不啟用）。 */
        fun fromBuildConfig(): NasConfig = NasConfig(
            remoteUrl = BuildConfig.CAROKE_OPENLIST_URL,
            lanUrl = BuildConfig.CAROKE_OPENLIST_LAN_URL,
            username = BuildConfig.CAROKE_OPENLIST_USERNAME,
            password = BuildConfig.CAROKE_OPENLIST_PASSWORD,
            root = BuildConfig.CAROKE_OPENLIST_ROOT,
            cfAccessClientId = BuildConfig.CAROKE_CF_ACCESS_CLIENT_ID,
            cfAccessClientSecret = BuildConfig.CAROKE_CF_ACCESS_CLIENT_SECRET,
            mirrorUrl = BuildConfig.CAROKE_MIRROR_URL,
            mirrorLanUrl = BuildConfig.CAROKE_MIRROR_LAN_URL,
            sharedKey = BuildConfig.CAROKE_SHARED_KEY,
        )
    }
}
