/*
 * Reacts to a song being queued. It opens the player if this request started the queue, then shows
 * a snackbar with the title and queue position whose action moves the entry up next. Afterwards it
 * hands focus back if the snackbar held it, reading and clearing the flag that snackbarHostContent
 * sets.
 */
package com.pelsatia.caroke.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.queue.QueueController
import com.pelsatia.caroke.queue.RequestResult

internal suspend fun showPickedSnackbar(
    result: RequestResult.Queued,
    snackbar: SnackbarHostState,
    context: Context,
    display: (Song) -> Song,
    song: Song,
    queue: QueueController,
    showPlayer: MutableState<Boolean>,
    snackbarFocused: MutableState<Boolean>,
    playerFocusSignal: MutableIntState,
    tab: MutableState<Tab>,
    lastPicked: MutableState<String?>,
    pickedFocus: FocusRequester,
    railFocus: FocusRequester,
) {
    // Set before the snackbar suspends, so the focus handoff at the end sees the player as open
    // and targets it.
    if (result.startedQueue) showPlayer.value = true
    // 上一則要立即換掉：先 dismiss 掉 currentSnackbarData，新的才會出現
    snackbar.currentSnackbarData?.dismiss()
    val message =
        context.getString(
            if (result.startedQueue) R.string.queue_added_started else R.string.queue_added,
            display(song).title,
            result.position,
        )
    val action = snackbar.showSnackbar(message, context.getString(R.string.queue_insert))
    // Only an action tap moves the entry; a dismissal or a timeout leaves it at its queued
    // position.
    if (action == SnackbarResult.ActionPerformed) queue.moveToNext(result.key)
    // Snackbar 曾取得焦點時，結束後把焦點還給播放器或本次點到的歌卡
    if (snackbarFocused.value) {
        snackbarFocused.value = false
        if (showPlayer.value) {
            // Bumping the counter works as a one-shot signal for observers to move focus into the
            // player.
            playerFocusSignal.intValue = playerFocusSignal.intValue + 1
        } else {
            restoreFocus(tab, lastPicked, pickedFocus, railFocus)
        }
    }
}
