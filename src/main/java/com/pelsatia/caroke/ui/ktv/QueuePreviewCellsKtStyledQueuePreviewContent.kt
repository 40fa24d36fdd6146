package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.pelsatia.caroke.catalog.Song

/**
 * The upcoming rows that fit the box, top first; when they overflow, the last
 * line says how many more there are. Shows [empty] when there are no rows.
 */
@Composable
private fun BoxWithConstraintsScope.StyledQueuePreviewContent(
    dimens: KtvDimens,
    rows: List<Pair<Int, Song>>,
    empty: String,
    sub: Color,
    more: (Int) -> String,
    ink: Color
) {
    // One preview line is 1.7 times the secondary text size.
    val line = 1.7f * dimens.secondary.value
    val capacity = KtvPaging.fit(maxHeight, line, 0f)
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
