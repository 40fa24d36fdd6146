/*
 * Keeps the video-area logo toggle in the "ui" preferences under "video_logo", defaulting to true.
 * A lazily created Compose state mirrors it, so composables reading enabled() recompose when set()
 * changes it.
 */
package com.pelsatia.caroke.ui.ktv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

// 影片區的 logo 開關（預設開）。
// 值存於 SharedPreferences，Compose state 快取於記憶體。
object VideoLogo {
    private const val PREFS = "ui"
    private const val KEY = "video_logo"
    /**
     * Null until the first state() call; after that enabled() and set() share it, and the
     * preference is not read again.
     */
    private var state: MutableState<Boolean>? = null

    private fun state(context: Context): MutableState<Boolean> =
        state ?: mutableStateOf(
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true),
        ).also { state = it }

    @Composable
    fun enabled(): Boolean = state(LocalContext.current).value

    fun set(
        context: Context,
        enabled: Boolean,
    ) {
        // apply() saves in the background; the state update below is what refreshes the UI.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, enabled).apply()
        state(context).value = enabled
    }
}
