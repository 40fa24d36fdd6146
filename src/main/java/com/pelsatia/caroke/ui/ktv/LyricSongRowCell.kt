package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.catalog.Song

private class LyricSongRowCell(
    private val scale: Float,
    private val mark: QueueMark?,
    private val palette: KtvListPalette,
    private val song: Song,
    private val wipe: State<Float>?,
    private val wipeColors: List<Color>,
    private val singing: Boolean,
    private val lit: Color,
) : (@Composable BoxWithConstraintsScope.() -> Unit) {

    @Composable
    override fun BoxWithConstraintsScope.invoke() {
        // Caps the number cell at 80% of the row height. For example, with scale 1.2 the cell
        // would be 60dp, but a 70dp-tall row limits it to 56dp.
        val cell = (50.dp * scale).coerceAtMost(maxHeight * 0.8f)
        Row(
            modifier = Modifier.fillMaxSize().padding(start = 12.dp * scale, end = 14.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(12.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.width(cell).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // With no queue mark, countdown dots fill the cell instead of a number.
                if (mark == null) CountdownDots(cell = cell, color = palette.accentHi)
                else LyricQueueNumber(mark, cell)
            }
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title can wrap to two lines and shrink to 55%. With fill = false it takes
                // only the height it needs, leaving room for the singer row.
                FitText(
                    text = song.title,
                    style = songTitleStyle().copy(
                        shadow = Shadow(
                            Color.Black.copy(alpha = 0.85f),
                            Offset(0f, 2f * 2f * scale),
                            5f,
                        ),
                    ),
                    color = palette.text,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 2,
                    minScale = 0.55f,
                    // Draws the wipe progress over the laid-out title
                    drawCustom = if (wipe == null) null else {
                        val b = wipe
                        val c = wipeColors
                        // Keyed on the State object and the colors, not on the progress value. The
                        // lambda reads b.value at draw time, so wipe progress is picked up without
                        // rebuilding it.
                        remember<DrawScope.(TextLayoutResult) -> Unit>(c, b) {
                            { layout -> drawWipe(this, layout, c, b.value) }
                        }
                    },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp * scale),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(modifier = Modifier.size(18.dp * scale, 2.dp).drawBehind {
                        // A corner radius of half the height gives the 2dp bar rounded ends.
                        drawRoundRect(
                            brush = Brush.horizontalGradient(palette.gradient),
                            cornerRadius = CornerRadius(size.height / 2),
                        )
                    })
                    // Shrinks the font size and line height together, so the smaller text does not
                    // keep the full line spacing.
                    val singerStyle = secondaryStyle().let { it.copy(fontSize = it.fontSize * 0.85f, lineHeight = it.lineHeight * 0.85f) }
                    FitText(
                        text = song.singer,
                        style = singerStyle,
                        color = palette.subtext,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // The singing bars and the mark label appear only for queued songs.
                    if (mark != null) {
                        if (singing) {
                            // Uses the singer font size's number as dp, at 80%. For example, a
                            // 14sp style gives an 11.2dp box.
                            SingingBars(color = lit, modifier = Modifier.size(singerStyle.fontSize.value.dp * 0.8f))
                        }
                        Text(
                            text = markText(mark),
                            style = singerStyle.copy(fontWeight = FontWeight.Bold),
                            color = lit,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
}
