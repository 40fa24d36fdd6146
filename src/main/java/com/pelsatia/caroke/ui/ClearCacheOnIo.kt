/*
 * Clears the media cache for the given context, stores what clear returns, then reads usage
 * afterward so the usage state reflects the emptied cache.
 */
package com.pelsatia.caroke.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pelsatia.caroke.player.CacheUsage
import com.pelsatia.caroke.player.MediaCache

internal fun clearCacheOnIo(
    context: Context,
    cleared: MutableState<Int?>,
    usage: MutableState<CacheUsage?>,
) {
    val cache = MediaCache.get(context)
    cleared.value = cache.clear()
    usage.value = cache.usage()
}
