/*
 * Lays out KTV mode's single row of controls, sized from the LocalKtvDimens it reads.
 * BoxWithConstraints supplies the width this bar actually gets, which decides whether the brand
 * mark is drawn stacked and how much padding the buttons use. Eight buttons then divide the
 * leftover width by their weights. Search, queue and settings call the screen's callbacks and take
 * focus keys. The other four call KtvTransport and are gated by whether a song is loaded.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.queue.QueueUiState

/**
 * Compared with BoxWithConstraints' maxWidth, so it is measured against the width given to this
 * bar, not the whole screen.
 */
private val NARROW_BAR = 1250.dp

/**
 * KTV mode's inline control bar: the brand mark followed by search, queue, vocal, key,
 * pause, skip, restart and settings buttons. The transport buttons (vocal, key, pause,
 * skip, restart) are only enabled while a song is playing; search, queue and settings
 * always work.
 */
@Composable
fun KtvControlBar(
    state: QueueUiState,
    paused: Boolean,
    transport: KtvTransport,
    onSearch: () -> Unit,
    onQueue: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    focusKey: (String) -> Modifier = { Modifier },
) {
    val dims = LocalKtvDimens.current
    val stacked = dims.stacked
    val busy = !state.queue.isIdle // a song is loaded → transport is meaningful

    BoxWithConstraints(modifier.fillMaxWidth()) {
        // On a bar narrower than NARROW_BAR (outside the stacked layout, with the brand not
        // already stacked) the brand mark is drawn in its stacked form to leave room for the buttons.
        val stackBar = !stacked && !dims.brandStacked && maxWidth < NARROW_BAR

        Row(
            modifier = Modifier.fillMaxWidth().height(dims.controlBarHeight),
            horizontalArrangement = Arrangement.spacedBy(dims.gap),
            verticalAlignment = Alignment.Top,
        ) {
            if (stackBar) {
                // Only KtvBrandMark and its children see brandStacked = true here. The buttons
                // below still use the outer dims value, so stackBar must be checked again where
                // their padding is chosen.
                CompositionLocalProvider(LocalKtvDimens provides dims.copy(brandStacked = true)) {
                    KtvBrandMark()
                }
            } else {
                KtvBrandMark()
            }
            // Buttons share the remaining width; outside the stacked layout queue and key get
            // a wider share and the other buttons a narrower one.
            val buttonGap = if ((!dims.brandStacked && !stackBar) || stacked) 12.dp else 6.dp
            // Every button gets the same fixed height as the Row, so with Alignment.Top they line
            // up along their top edges.
            val transportWeight = Modifier.weight(1f).height(dims.controlBarHeight)
            // Outside the stacked layout the weights are two buttons at 1.3 and six at 0.9, adding
            // up to 8.0. Queue and key each get 1.3/8, about 16%, of the width left after the
            // brand mark and gaps. The others get about 11% each. In the stacked layout all eight
            // weights are 1, so each button gets an eighth.
            val primaryWeight = if (stacked) {
                transportWeight
            } else {
                Modifier.weight(1.3f).height(dims.controlBarHeight)
            }
            val auxiliaryWeight = if (stacked) {
                transportWeight
            } else {
                Modifier.weight(0.9f).height(dims.controlBarHeight)
            }

            // Only search, queue and settings are given focus keys. The default focusKey returns a
            // plain Modifier, so without a caller-supplied function these then() calls change
            // nothing.
            KtvButton(
                text = stringResource(R.string.ktv_search),
                icon = Icons.Filled.Search,
                onClick = onSearch,
                modifier = auxiliaryWeight.then(focusKey(BAR_SEARCH)),
                vertical = stacked,
                horizontalPadding = buttonGap,
            )
            // The label shows state.queue.upcoming.size. It recomposes whenever the queue state
            // changes, and it reads 0 when nothing is upcoming.
            KtvButton(
                text = stringResource(R.string.ktv_queue_count, state.queue.upcoming.size),
                icon = KtvIcons.queueMusic,
                onClick = onQueue,
                modifier = primaryWeight.then(focusKey(BAR_QUEUE)),
                vertical = stacked,
                horizontalPadding = buttonGap,
            )
            // Only VocalMode.ORIGINAL shows the original label and mic icon. Every other mode
            // falls to the accompaniment label and micOff.
            KtvButton(
                text = stringResource(
                    if (state.vocalMode == VocalMode.ORIGINAL) R.string.vocal_original
                    else R.string.vocal_accompaniment,
                ),
                icon = if (state.vocalMode == VocalMode.ORIGINAL) KtvIcons.mic else KtvIcons.micOff,
                onClick = transport.toggleVocal,
                modifier = auxiliaryWeight,
                vertical = stacked,
                enabled = busy,
                horizontalPadding = buttonGap,
            )
            // The key button takes the whole transport and the current semitone shift rather than
            // a single click callback.
            KtvKeyButton(
                semitones = state.keyShift,
                transport = transport,
                modifier = primaryWeight,
                vertical = stacked,
                horizontalPadding = buttonGap,
                enabled = busy,
            )
            // The paused flag comes in as a parameter, not from state. When it is true the button
            // shows resume with PlayArrow, and otherwise pause.
            KtvButton(
                text = stringResource(if (paused) R.string.player_resume else R.string.player_pause),
                icon = if (paused) Icons.Filled.PlayArrow else KtvIcons.pause,
                onClick = transport.togglePause,
                modifier = auxiliaryWeight,
                vertical = stacked,
                enabled = busy,
                horizontalPadding = buttonGap,
            )
            KtvButton(
                text = stringResource(R.string.queue_skip),
                icon = KtvIcons.skipNext,
                onClick = transport.skip,
                modifier = auxiliaryWeight,
                vertical = stacked,
                enabled = busy,
                horizontalPadding = buttonGap,
            )
            KtvButton(
                text = stringResource(R.string.queue_restart),
                icon = KtvIcons.replay,
                onClick = transport.restart,
                modifier = auxiliaryWeight,
                vertical = stacked,
                enabled = busy,
                horizontalPadding = buttonGap,
            )
            KtvButton(
                text = stringResource(R.string.nav_settings),
                icon = Icons.Filled.Settings,
                onClick = onSettings,
                modifier = auxiliaryWeight.then(focusKey(BAR_SETTINGS)),
                vertical = stacked,
                horizontalPadding = buttonGap,
            )
        }
    }
}
