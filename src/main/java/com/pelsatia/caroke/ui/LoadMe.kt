/*
 * Requests a MirrorClient.Me through the mirror route of the current connection config.
 */
package com.pelsatia.caroke.ui

import androidx.compose.runtime.State
import com.pelsatia.caroke.catalog.ConnectionConfig
import com.pelsatia.caroke.catalog.MirrorClient

/**
 * Reads config.value at call time, and returns null without calling when mirrorRoute() is null.
 */
internal suspend fun loadMe(config: State<ConnectionConfig>): MirrorClient.Me? =
    config.value.mirrorRoute()?.call { it.me() }
