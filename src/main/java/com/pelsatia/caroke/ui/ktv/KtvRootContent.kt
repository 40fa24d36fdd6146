/*
 * Builds the KTV root screen, choosing between the full player and the page stack. In fullscreen
 * it derives the display values for the current and next songs and the load status text, and it
 * builds the mirror-status fetch and the back and queue actions before handing them to
 * KtvFullPlayer. Otherwise it wires system back to the page stack and exposes the remote state to
 * the pages. The remote overlay and the toast are drawn afterwards, so they sit on top of either
 * branch.
 */
package com.pelsatia.caroke.ui.ktv

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.queue.LoadStatus
import com.pelsatia.caroke.queue.QueueEntry
import com.pelsatia.caroke.queue.QueueUiState
import com.pelsatia.caroke.remote.RemoteUiState

/**
 * The KTV root's content: the full player while [fullscreen] and a song is current, otherwise the
 * page stack; the remote overlay in fullscreen and the toast on top of both.
 */
@Composable
internal fun KtvRootContent(
    isCar: Boolean,
    current: QueueEntry?,
    ktv: KtvContext,
    context: Context,
    fromCloud: Boolean,
    catalog: CatalogRepository,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    stack: SnapshotStateList<KtvEntry>,
    remote: RemoteUiState?,
    ktvToast: KtvToastState,
    queueState: QueueUiState,
    loadStatus: LoadStatus,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        KtvBackdrop(car = isCar)
        // Fullscreen alone is not enough: with no current entry, the page stack is shown even if
        // fullscreen is true.
        if (fullscreen && current != null) {
            val song = ktv.display(current)
            // Only the head of the upcoming list is used, and upNext stays null when nothing is
            // queued.
            val next = queueState.queue.upcoming.firstOrNull()
            val upNext = if (next != null) {
                ktv.display(next)
            } else {
                null
            }
            val status = statusText(loadStatus, context)
            // When the song is not from the cloud no fetcher is passed, so the player gets null
            // instead of a lambda.
            val fetchMirrorStatus: (suspend () -> MirrorClient.Status?)? = if (fromCloud) {
                { catalog.mirrorStatus(current.song.id) }
            } else {
                null
            }
            val back = { onFullscreenChange(false) }
            // Fullscreen is left before the queue page opens, so the page stack becomes visible.
            val queue = {
                onFullscreenChange(false)
                ktv.openFromBar(BAR_QUEUE, KtvPage.Queue)
            }
            KtvFullPlayer(ktv, song, upNext, status, fromCloud, fetchMirrorStatus, back, queue)
        } else {
            // Back is intercepted only above the root page; with a single entry, the system
            // handles back itself.
            val canBack = stack.size > 1
            val back = { ktv.back() }
            BackHandler(canBack, back)
            CompositionLocalProvider(LocalRemoteUi.provides(remote)) {
                KtvPageContent(ktv, statusText(loadStatus, context))
            }
        }
        // This is the same condition as the player branch plus a remote, so the overlay only ever
        // covers the full player.
        if (fullscreen && current != null && remote != null) {
            val overlay = rememberFullscreenQr(remote, current.key)
            val aspect = rememberVideoAspect(ktv.playback.player)
            RemoteOverlay(remote, false, overlay, videoAspect = aspect)
        }
        // The safe-drawing insets are applied first, and the gap padding is added inside them.
        val toastModifier = Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.safeDrawing)
        KtvToast(ktvToast, toastModifier.padding(LocalKtvDimens.current.gap * 2))
    }
}
