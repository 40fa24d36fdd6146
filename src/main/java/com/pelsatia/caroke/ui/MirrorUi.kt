/*
 * Only Reachable carries data, so callers must match that case to read health or network; the
 * other two are singletons.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.catalog.RouteNetwork

/** 鏡像端的可達性：檢查中 / 可達（帶 health 與網路路徑）/ 不可達。 */
sealed interface MirrorUi {
    data object Checking : MirrorUi
    data class Reachable(val health: MirrorClient.Health, val network: RouteNetwork) : MirrorUi
    data object Unreachable : MirrorUi
}
