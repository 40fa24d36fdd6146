/*
 * Chooses between a LAN and a remote endpoint of any type, caching the choice in network and
 * checkedAt until recheckMs has elapsed. client() refreshes lazily under the object lock. call()
 * wraps a request and retries it once on the remote after a CatalogException from the LAN client.
 * lanFailed() pins the remote by restamping checkedAt.
 */
package com.pelsatia.caroke.catalog

/**
 * 內網/外網雙網址路由：探測 [lan]，連得上就走內網；連不上 → 外網（並記住，直到下回探測）。
 * [lan] 為 null 就永遠走外網；只有 [lan] 時永遠走內網。
 */
open class LanFirstRoute<T : Any>(
    private val lan: T?,
    private val remote: T?,
    private val probe: (T) -> Boolean,
    private val recheckMs: Long = 60_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    init {
        require(lan != null || remote != null) { "至少要設定一個網址" }
    }

    @Volatile
    var network: RouteNetwork = RouteNetwork.UNKNOWN
        private set

    @Volatile
    private var checkedAt: Long = Long.MIN_VALUE

    /** 現在該用哪一個；首次或距上次探測超過 [recheckMs] 才重新探測。 */
    @Synchronized
    fun client(): T {
        // network is checked first, so the Long.MIN_VALUE subtraction only runs after a refresh
        // has set checkedAt; for example, probed at t=1000 with recheckMs 60000 means a new probe
        // at t=61000.
        if (network == RouteNetwork.UNKNOWN || clock() - checkedAt >= recheckMs) refresh()
        // lan!! holds because LAN is only chosen when lan is non-null, and refresh picks LAN
        // whenever remote is null.
        return if (network == RouteNetwork.LAN) lan!! else (remote ?: lan!!)
    }

    /** 目前是否走內網。 */
    fun isOnLan(): Boolean {
        client() // 確保已做過決定
        return network == RouteNetwork.LAN
    }

    /** 內網斷了：強制改走外網，直到下回例行探測才再試內網。 */
    @Synchronized
    fun lanFailed() {
        if (remote != null) {
            network = RouteNetwork.REMOTE
            checkedAt = clock()
        }
    }

    /** 走內網出錯時：要不要丟掉內網 client 改走外網重試。 */
    fun canFallBack(client: T): Boolean = client === lan && remote != null

    /** 透明路由：走現在連得上的那個發請求；內網出錯就改走外網重試一次。
     * SongUnavailableException（連得上但沒這首）不重試也不記失敗。 */
    fun <R> call(block: (T) -> R): R {
        val first = client()
        return try {
            block(first)
        } catch (e: SongUnavailableException) {
            throw e
        } catch (e: AccessDeniedException) {
            throw e // 沒權限：外網重試也一樣，直接拋出
        } catch (e: CatalogException) {
            // The retry happens only when the failing client is the LAN instance by identity and a
            // remote exists; a failure on the remote propagates.
            if (!canFallBack(first)) throw e
            lanFailed()
            // Any exception from this second attempt propagates, with no further retry.
            block(client())
        }
    }

    private fun refresh() {
        // With only lan set, probe is never called; with only remote set, the result is always
        // REMOTE.
        network = if (lan != null && (remote == null || probe(lan))) {
            RouteNetwork.LAN
        } else {
            RouteNetwork.REMOTE
        }
        checkedAt = clock()
    }
}
