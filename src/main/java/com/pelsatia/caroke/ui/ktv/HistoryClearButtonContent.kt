package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Song

/**
 * Header row for the history list: the title shows the song count, and the clear button appears
 * only while history has songs.
 */
internal class HistoryClearButtonContent(
    private val history: List<Song>,
    private val ktv: KtvContext,
    private val dimens: KtvDimens,
    private val confirming: MutableState<Boolean>,
    private val refocus: MutableState<Int?>,
) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(rowScope: RowScope) {
        rowScope.TitleBlock(stringResource(R.string.ktv_history_title, history.size))
        if (history.isNotEmpty()) {
            val str =
                if (confirming.value) {
                    stringResource(R.string.ktv_history_clear_confirm)
                } else {
                    stringResource(R.string.ktv_history_clear)
                }
            val icon: ImageVector = Icons.Filled.Delete
            // First press asks for confirmation, the second one clears the history
            val onClick =
                {
                    if (confirming.value) {
                        // Reset before clearing so the next clear needs two presses again.
                        confirming.value = false
                        ktv.clearHistory()
                        // -1 marks an emptied list, the same value a row removal sets when its
                        // last song goes.
                        refocus.value = -1
                    } else {
                        confirming.value = true
                    }
                }
            val modifier: Modifier = Modifier.width(dimens.key * 4f).fillMaxHeight()
            // Highlighted while a confirmation is pending.
            val tone: BlockTone =
                if (confirming.value) {
                    BlockTone.SELECTED
                } else {
                    BlockTone.NORMAL
                }
            KtvButton(str, icon, onClick, modifier, tone = tone)
        }
    }
}
