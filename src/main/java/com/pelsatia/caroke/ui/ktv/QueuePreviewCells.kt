package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.pelsatia.caroke.catalog.Song

/**
 * Queue preview card: [title] over the rows that fit; tapping the card runs [onOpen]. Each entry
 * is (number, song), the number being null for the song now singing.
 */
@Composable
fun StyledQueuePreview(
    title: String,
    entries: List<Pair<Int?, Song>>,
    emptyText: String,
    moreText: (Int) -> String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimens = LocalKtvDimens.current
    val list = LocalKtvSkin.current.palette.list
    KtvBlock(onOpen, modifier) {
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(title, style = titleStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                StyledQueuePreviewContent(dimens, entries, emptyText, list.subtext, moreText, list.text)
            }
        }
    }
}

/** One preview line: the queue number (or the singing mark) and the title, one line high. */
@Composable
private fun PreviewLine(number: Int?, title: String, line: Dp, ink: Color) {
    val list = LocalKtvSkin.current.palette.list
    Row(Modifier.height(line).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            number?.let { ordinalLabel(it) } ?: markText(QueueMark.Singing),
            color = if (number == null) list.singing else list.queued,
            style = secondaryStyle(),
            maxLines = 1,
        )
        Spacer(Modifier.width(10.dp))
        Text(title, color = ink, style = secondaryStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The upcoming rows that fit the box, top first; when they overflow, the last
 * line says how many more there are. Shows [empty] when there are no rows.
 */
@Composable
private fun BoxWithConstraintsScope.StyledQueuePreviewContent(
    dimens: KtvDimens,
    rows: List<Pair<Int?, Song>>,
    empty: String,
    sub: Color,
    more: (Int) -> String,
    ink: Color
) {
    // One preview line is 1.7 times the secondary text size.
    val line = 1.7f * dimens.secondary.value
    val capacity = KtvPaging.fit(maxHeight.value, line, 0f)
    // Example: capacity 5 with 8 rows shows 4 rows, leaving the fifth line to read more(4).
    val shown = if (rows.size > capacity) rows.take(capacity - 1) else rows // last line becomes the +N
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With no rows only the placeholder is drawn: the loop and the +N line both skip.
        if (rows.isEmpty()) {
            Text(text = empty, color = sub, style = secondaryStyle())
        }
        for (row in shown) {
            PreviewLine(
                number = row.first,
                title = row.second.title,
                line = Dp(line),
                ink = ink
            )
        }
        // True only after an overflow, since shown is otherwise rows itself; the +N line is as
        // tall as a row.
        if (rows.size > shown.size) {
            Text(
                text = more(rows.size - shown.size),
                color = sub,
                style = secondaryStyle(),
                modifier = Modifier.height(Dp(line))
            )
        }
    }
}
