package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.remote.MarqueeItem
import kotlin.random.Random

/**
 * Compact variant: when true, the marquee renders as a slimmer bar with smaller text and a
 * shorter flight distance.
 */
val LocalCompact: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/**
 * Song-change marquee bar: a translucent dark band edged top and bottom with the skin's accent
 * line, drawn full width. Height follows the skin's bar dimensions.
 */
@Composable
private fun ScrollMarquee(item: MarqueeItem, onDone: () -> Unit) {
    val dims = LocalKtvDimens.current
    val accent = LocalKtvSkin.current.palette.list.accent
    val compact = LocalCompact.current
    // Compact uses 62% of barHeight; otherwise the bar takes 90% of controlBarHeight.
    Box(
        Modifier
            .fillMaxWidth()
            .height(if (compact) dims.barHeight * 0.62f else dims.controlBarHeight * 0.9f)
            .background(Color(0xE6120C24))
            // Accent lines along the top and bottom edges, remembered per accent color.
            .drawBehind(remember(accent) {
                {
                    // The 1.5dp thickness is converted to pixels inside the draw scope.
                    val line = 1.5.dp.toPx()
                    drawRect(accent, size = Size(size.width, line))
                    // The bottom line starts at height minus its thickness so it stays inside the
                    // bar's bounds.
                    drawRect(
                        accent,
                        topLeft = Offset(0f, size.height - line),
                        size = Size(size.width, line)
                    )
                }
            })
            .testTag("remote-marquee"),
        contentAlignment = Alignment.CenterStart
    ) {
        // Compact shortens the flight distance from 150dp to 90dp.
        FlyingText(item.id, if (compact) 90.dp else 150.dp, onDone = onDone) {
            Text(
                text = marqueeText(item),
                color = Color.White,
                maxLines = 1,
                style = TextStyle(
                    fontSize = if (compact) dims.secondary else (dims.title * 1.05f),
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/**
 * Fills the whole parent so each lane's top padding scales with the available height.
 */
@Composable
private fun DanmakuMarquee(item: MarqueeItem, onDone: () -> Unit) {
    val dims = LocalKtvDimens.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Seeding with the item's id gives the same lane every time for that id, and remember
        // keyed on the id keeps it stable across recompositions. nextInt(4) yields lanes 0 to 3.
        val track = remember(item.id) { Random(item.id).nextInt(4) }
        val compact = LocalCompact.current
        // Each item flies in one of four lanes picked from its id; lanes sit closer together
        // and nearer the top in compact mode.
        val topPad = if (compact) maxHeight * (track * 0.1f + 0.04f)
        else maxHeight * (track * 0.08f + 0.12f)
        // Lane offsets are fractions of maxHeight. Non-compact lane 3 starts at 0.36 of the height
        // and lane 0 at 0.12. Compact spans 0.04 to 0.34.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = topPad)
                .testTag("remote-marquee"),
            contentAlignment = Alignment.TopStart
        ) {
            FlyingText(item.id, if (compact) 130.dp else 220.dp, onDone = onDone) {
                Text(
                    text = marqueeText(item),
                    color = Color.White,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = if (compact) dims.secondary else dims.title,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}
