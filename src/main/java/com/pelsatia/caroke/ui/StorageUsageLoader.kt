package com.pelsatia.caroke.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.pelsatia.caroke.player.CacheUsage
import com.pelsatia.caroke.player.MediaCache

/** Load the media cache's size limit + current usage into the storage section's state. */
suspend fun loadStorageUsage(
    context: Context,
    limit: MutableLongState,
    usage: MutableState<CacheUsage?>,
) {
    // The limit is written first, and usage follows once cache.usage() returns.
    val cache = MediaCache.get(context)
    limit.longValue = cache.maxBytes
    usage.value = cache.usage()
}
