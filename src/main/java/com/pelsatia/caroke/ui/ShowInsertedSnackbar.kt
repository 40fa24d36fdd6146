/*
 * Announces an inserted song by its display title, first dismissing any snackbar already on
 * screen.
 */
package com.pelsatia.caroke.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Song

internal suspend fun showInsertedSnackbar(
    snackbar: SnackbarHostState,
    context: Context,
    display: (Song) -> Song,
    song: Song,
) {
    // 先 dismiss 上一則，新的 snackbar 才會立刻出現
    snackbar.currentSnackbarData?.dismiss()
    // Suspends until this snackbar is dismissed or times out.
    snackbar.showSnackbar(context.getString(R.string.ktv_inserted, display(song).title))
}
