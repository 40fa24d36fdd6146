package com.pelsatia.caroke.catalog

/**
 * OpenList 的 LAN 優先、外網備援路由；復用 [LanFirstRoute]，以 [OpenListClient.ping] 探測 LAN。
 */
class NasRoute(
    lan: OpenListClient?,
    remote: OpenListClient?,
    probeTimeoutMs: Int = 1_500,
    recheckMs: Long = 60_000,
    clock: () -> Long = System::currentTimeMillis,
) : LanFirstRoute<OpenListClient>(lan, remote, { it.ping(probeTimeoutMs) }, recheckMs, clock)
