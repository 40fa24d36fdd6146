/*
 * Clears the media cache from a coroutine by moving the work onto the IO dispatcher, leaving the
 * calling thread free while both states are filled.
 */
package com.pelsatia.caroke.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pelsatia.caroke.player.CacheUsage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheJob(
    context: Context,
    cleared: MutableState<Int?>,
    usage: MutableState<CacheUsage?>,
) {
    withContext(Dispatchers.IO) { clearCacheOnIo(context, cleared, usage) }
}
