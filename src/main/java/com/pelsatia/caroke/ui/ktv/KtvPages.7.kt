package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R

/**
 * Lays out a sub page: a bar with the back/home button and the header, an optional left
 * column and the content. The arrangement is stacked, wide-video or side by side,
 * depending on the current dimens.
 */
@Composable
private fun SubPage(
    ktv: KtvContext,
    left: (@Composable (Modifier) -> Unit)?,
    header: @Composable RowScope.() -> Unit,
    keyboard: Boolean = false,
    content: @Composable (Modifier) -> Unit,
) {
    val d = LocalKtvDimens.current

    @Composable
    fun headerBar(trailing: @Composable RowScope.() -> Unit) =
        Row(
            Modifier.fillMaxWidth().height(d.barHeight),
            horizontalArrangement = Arrangement.spacedBy(d.gap),
            verticalAlignment = Alignment.Top,
        ) {
            // At depth 0 or 1 the button reads Home. It still calls the same `ktv.back` action.
            val backTitle = if (ktv.depth <= 1) R.string.ktv_home else R.string.back
            val backIcon = if (ktv.depth <= 1) Icons.Filled.Home else Icons.AutoMirrored.Filled.ArrowBack
            // Dp.Unspecified means no fixed width is set, so the button falls back to 2.6 key
            // widths.
            val backWidth = if (d.backButtonWidth != Dp.Unspecified) d.backButtonWidth else d.key * 2.6f
            KtvButton(
                stringResource(backTitle),
                backIcon,
                ktv.back,
                Modifier.width(backWidth).fillMaxHeight().focusRequester(ktv.backFocus),
            )
            header()
            trailing()
        }

    // A missing left column always takes this path, whatever the dimens say. That keeps the later
    // `left(...)` calls non-null.
    if (d.stacked || left == null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(d.gap)) {
            left?.invoke(Modifier.fillMaxWidth())
            headerBar {}
            content(Modifier.weight(1f).fillMaxWidth())
        }
        return
    }
    // Keyboard pages skip this layout and fall through to side by side, using the keyboard column
    // width.
    if (d.wideVideo && !keyboard) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val videoWidth = wideVideoWidth(maxWidth, maxHeight)
            // Width left for the right-hand column after the video and one gap. For example, a
            // 1920dp box with a 1200dp video and a 16dp gap leaves 704dp.
            val stackedContentWidth = maxWidth - videoWidth - d.gap
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(d.gap)) {
                left(Modifier.width(videoWidth).fillMaxHeight())
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(d.gap),
                ) {
                    headerBar {
                        // The transport card takes 38% of that column width but never less than
                        // 240dp. At 704dp it gets about 267dp, and below about 632dp the 240dp
                        // floor applies.
                        Card(
                            KtvTone.Primary,
                            emphasized = false,
                            onClick = null,
                            Modifier.width((stackedContentWidth * 0.38f).coerceAtLeast(240.dp)).fillMaxHeight(),
                        ) {
                            KtvTransportPanel(ktv, Modifier.fillMaxSize().padding(d.gap * 0.4f), wide = true)
                        }
                    }
                    content(Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
        return
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(d.gap), verticalAlignment = Alignment.Top) {
        left(Modifier.width(if (keyboard) d.keyboardColumn else d.leftColumn).fillMaxHeight())
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(d.gap)) {
            headerBar {}
            content(Modifier.weight(1f).fillMaxWidth())
        }
    }
}
