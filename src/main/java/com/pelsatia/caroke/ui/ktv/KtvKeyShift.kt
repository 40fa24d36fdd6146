/*
 * Key-shift controls for the karaoke screen: small helpers turn a semitone count into a signed
 * label, a colour and a flat or sharp icon, and every composable here reuses them. A button opens
 * a popup panel whose cells call the transport to step or reset the key. The cells keep the key
 * within −6..+6 by disabling − and + at the ends, and a 13-segment meter shows where the key sits
 * in that span. A badge shows any non-zero key, and a flash balloon compares each key and song
 * with the previous ones it remembered, so it shows only when the key changes within the same
 * song.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.pelsatia.caroke.R
import kotlinx.coroutines.delay

/** Signed key label: `+2`, `−3`, `0`. */
fun keyShiftLabel(semitones: Int): String = when {
    // Negative values use the Unicode minus sign rather than a hyphen and print the negated count,
    // so −3 becomes "−3".
    semitones > 0 -> "+$semitones"
    semitones < 0 -> "−${-semitones}"
    else -> "0"
}

@Composable
private fun keyShiftColor(semitones: Int): Color {
    // Raised keys take the accentHi tint, lowered keys accent2, and the original key the plain
    // text colour.
    val s = LocalKtvSkin.current
    return when {
        semitones > 0 -> s.palette.list.accentHi
        semitones < 0 -> s.palette.list.accent2
        else -> s.palette.list.text
    }
}

/**
 * Zero shares the sharp icon with raised keys; only lowered keys show a flat.
 */
private fun keyShiftIcon(semitones: Int) = if (semitones < 0) KtvIcons.flat else KtvIcons.sharp

/**
 * Button showing the current key; tapping opens the key panel (− / level / +) in a popup placed
 * below the button. The popup only opens while [enabled].
 */
@Composable
fun KtvKeyButton(
    semitones: Int,
    transport: KtvTransport,
    modifier: Modifier,
    vertical: Boolean,
    horizontalPadding: Dp,
    enabled: Boolean,
) {
    // Popup visibility is local to each button instance and resets to closed when the button
    // leaves composition.
    var open by remember { mutableStateOf(false) }
    // Measured button height in pixels, starting at 0, so a popup opened before the first
    // measurement is offset by the gap alone.
    var buttonHeightPx by remember { mutableStateOf(0) }
    val d = LocalKtvDimens.current
    // The Box takes its size from the caller's modifier and the button fills it with
    // matchParentSize, so the measured height is the button's height.
    Box(modifier.onSizeChanged { buttonHeightPx = it.height }, contentAlignment = Alignment.TopStart) {
        KtvButton(
            text = stringResource(R.string.key_button, keyShiftLabel(semitones)),
            icon = keyShiftIcon(semitones),
            onClick = { open = true },
            modifier = Modifier.matchParentSize(),
            vertical = vertical,
            enabled = enabled,
            horizontalPadding = horizontalPadding,
        )
        // If enabled turns false while open, the popup disappears but open stays true, so it
        // returns once the button is enabled again.
        if (open && enabled) {
            val density = LocalDensity.current
            // The vertical offset is the button height plus the gap in pixels, e.g. 120 px + 16 px
            // = 136 px, so the panel sits just below the button. Being focusable, it routes
            // outside taps and back to onDismissRequest, which closes it.
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, buttonHeightPx + with(density) { d.gap.roundToPx() }),
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                KeyShiftPanel(semitones, transport)
            }
        }
    }
}

@Composable
private fun KeyShiftPanel(semitones: Int, transport: KtvTransport) {
    val d = LocalKtvDimens.current
    val s = LocalKtvSkin.current
    // This requester is attached to the + cell so the panel opens with focus on it.
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a laid-out node, and
        // runCatching drops any failure that remains.
        withFrameNanos {} // wait one frame before requesting focus
        runCatching { requester.requestFocus() }
    }
    // The panel is 3.4 full-button widths wide, enough for the three cells and the title row.
    Column(
        modifier = Modifier
            .width(d.fullButtonWidth * 3.4f)
            .background(s.palette.nightBase, RoundedCornerShape(d.corner))
            .border(BorderStroke(2.dp, s.palette.list.accent), RoundedCornerShape(d.corner))
            .padding(d.gap),
        verticalArrangement = Arrangement.spacedBy(d.gap * 0.75f),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.key_panel_title), style = buttonStyle(), color = s.palette.list.subtext, modifier = Modifier.weight(1f))
            val rangeStyle = secondaryStyle()
            Text(stringResource(R.string.key_panel_range), style = rangeStyle.copy(fontSize = rangeStyle.fontSize * 0.8f), color = s.palette.list.subtext)
        }
        Row(
            modifier = Modifier.height(d.fullButtonHeight),
            horizontalArrangement = Arrangement.spacedBy(d.gap * 0.5f),
            verticalAlignment = Alignment.Top,
        ) {
            KeyShiftCells(semitones, transport, focusRequester = requester)
        }
        KeyShiftMeter(semitones)
    }
}

/**
 * The − / level / + cells of the key panel, as RowScope content. [focusRequester] is attached to
 * the + cell; with [interactive] false all three cells are disabled.
 */
@Composable
fun RowScope.KeyShiftCells(
    semitones: Int,
    transport: KtvTransport,
    focusRequester: FocusRequester? = null,
    interactive: Boolean = true,
) {
    // The shared modifier gives − and + weight 1 each, and the level cell takes 1.2, so it gets
    // 1.2/3.2 of the row.
    val cell = Modifier
        .weight(1f)
        .fillMaxHeight()
    // Disabled at −6, so the panel never offers a step below the meter's lower end.
    KtvButton(
        stringResource(R.string.key_down), KtvIcons.flat, { transport.shiftKey(-1) },
        cell, enabled = interactive && semitones > -6,
    )
    // Tapping the level cell calls resetKey, and its caption below reads "original" at 0 and
    // "reset" otherwise.
    KtvBlock(
        onClick = { transport.resetKey() },
        modifier = Modifier.weight(1.2f).fillMaxHeight(),
        enabled = interactive,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            val labelStyle = titleStyle()
            Text(
                keyShiftLabel(semitones),
                style = labelStyle.copy(fontSize = labelStyle.fontSize * 1.3f, fontWeight = FontWeight.Black),
                color = keyShiftColor(semitones),
                maxLines = 1,
            )
            val captionText = stringResource(if (semitones == 0) R.string.key_original else R.string.key_reset)
            val captionStyle = secondaryStyle()
            Text(
                captionText,
                style = captionStyle.copy(fontSize = captionStyle.fontSize * 0.8f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
    // Focus is attached only when a requester is passed, so callers using interactive=false or no
    // requester get the same cell modifier.
    val upModifier = if (focusRequester != null) cell.focusRequester(focusRequester) else cell
    // Disabled at +6, the upper end of the meter.
    KtvButton(
        stringResource(R.string.key_up), KtvIcons.sharp, { transport.shiftKey(1) },
        upModifier, enabled = interactive && semitones < 6,
    )
}

/** −6..+6 semitone meter as 13 segments; the centre segment marks the original key. */
@Composable
private fun KeyShiftMeter(semitones: Int) {
    val s = LocalKtvSkin.current
    val tint = keyShiftColor(semitones)
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Thirteen segments, one for each semitone from −6 to +6.
        for (i in -6..6) {
            // Segments fill from the centre outward. At +3 the range 1..3 fills three segments on
            // the right. At −2 the range −2..−1 fills two on the left. At 0 both ranges are empty.
            val filled = when {
                i == 0 -> false
                i in 1..semitones -> true
                i in semitones..-1 -> true
                else -> false
            }
            val color = when {
                // The centre segment always uses the text colour, marking the original key whether
                // or not the key is shifted.
                i == 0 -> s.palette.list.text
                filled -> tint
                else -> s.palette.list.subtext.copy(alpha = 0.3f)
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
        }
    }
}

/** Compact badge with the current key; hidden at the original key. */
@Composable
fun KeyShiftBadge(semitones: Int) {
    // Nothing is composed at the original key, so the badge takes no space there.
    if (semitones == 0) return
    Row(
        modifier = Modifier
            .background(keyShiftColor(semitones), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text are black for contrast against the tinted pill background.
        Icon(keyShiftIcon(semitones), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Black)
        Text(
            stringResource(R.string.key_button, keyShiftLabel(semitones)),
            style = secondaryStyle().copy(fontWeight = FontWeight.Bold),
            color = Color.Black,
        )
    }
}

/**
 * Center balloon: the new key as a large number, shown for a moment whenever the key changes
 * within the same song, then fading out.
 */
@Composable
fun KeyShiftFlash(semitones: Int, songKey: Long?, modifier: Modifier = Modifier) {
    // These values persist across recompositions. lastSong and lastKey start as the first values
    // seen, which is why the first run finds no change.
    var shown by remember { mutableStateOf(false) }
    var lastSong by remember { mutableStateOf(songKey) }
    var lastKey by remember { mutableStateOf(semitones) }
    // Compares with the values from the previous run before overwriting them. A new song updates
    // both without flashing, so loading a song at a different key stays quiet. On first
    // composition both match, so nothing shows. Another change in the same song within FLASH_MS
    // cancels this run and restarts the timer, so the balloon stays up; a new song hides it.
    LaunchedEffect(semitones, songKey) {
        // Two null song keys count as the same song.
        val sameSong = songKey == lastSong
        // Example: the key goes from 0 to +2 in the same song, so changed is true and the balloon
        // shows for FLASH_MS. Switching songs at +2 gives sameSong false, and nothing shows.
        val changed = sameSong && semitones != lastKey
        lastSong = songKey
        lastKey = semitones
        // Setting shown from changed also hides a balloon still up from the previous song.
        shown = changed
        if (changed) {
            delay(FLASH_MS)
            shown = false
        }
    }
    val d = LocalKtvDimens.current
    val s = LocalKtvSkin.current
    AnimatedVisibility(
        visible = shown,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Column(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.78f), RoundedCornerShape(d.corner))
                .border(BorderStroke(2.dp, keyShiftColor(semitones)), RoundedCornerShape(d.corner))
                .padding(horizontal = d.gap * 2.5f, vertical = d.gap),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(keyShiftIcon(semitones), contentDescription = null, modifier = Modifier.size(d.icon * 1.6f), tint = keyShiftColor(semitones))
                val labelStyle = titleStyle()
                Text(
                    keyShiftLabel(semitones),
                    style = labelStyle.copy(fontSize = labelStyle.fontSize * 2.0f, fontWeight = FontWeight.Black),
                    color = keyShiftColor(semitones),
                )
            }
            // The caption reads up or down by sign, and "original" when a change lands back on 0,
            // such as after a reset.
            Text(
                stringResource(if (semitones > 0) R.string.key_flash_up else if (semitones < 0) R.string.key_flash_down else R.string.key_original),
                style = secondaryStyle(),
                color = s.palette.list.subtext,
            )
            // The fixed-width Box bounds the row, so the meter's weighted segments share two
            // button widths.
            Box(modifier = Modifier.width(d.fullButtonWidth * 2.0f), contentAlignment = Alignment.TopStart) {
                KeyShiftMeter(semitones)
            }
        }
    }
}

/**
 * How long, in milliseconds, the flash balloon stays up after the latest key change before fading
 * out.
 */
private const val FLASH_MS = 1500L
