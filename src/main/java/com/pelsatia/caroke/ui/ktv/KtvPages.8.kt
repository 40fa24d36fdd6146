package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.Pair

// This part of the KtvPages file holds two composables: TitleBlock, which draws a
// titled block with an optional secondary line when the wide video layout is on,
// and Segments, which lays out the flattened segment list in a lazy row.

/** Title block: the title on one line; the subtitle rides along on the right only when the
 *  wide video layout is on. */
@Composable
private fun RowScope.TitleBlock(title: String, subtitle: String? = null) {
    val d = LocalKtvDimens.current
    KtvBlock(null, Modifier.weight(1f).fillMaxHeight()) {
        // The subtitle is dropped unless the wide video layout is on, so a narrow layout and a
        // null subtitle both take the single-line branch.
        val sub = subtitle.takeIf { d.wideVideo }
        if (sub == null) {
            Text(
                title,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                style = titleStyle(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With fill = false the title takes only the width it needs and ellipsizes when
                // space runs out, while the subtitle keeps its full width.
                Text(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = titleStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = secondaryStyle(),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/** The segments as one lazy row of letter chips; only visible ones compose.
 *  Each entry is (letter, sang). */
@Composable
private fun RowScope.Segments(
    segments: List<List<Pair<String, Boolean>>>,
    onSegmentTap: (col: Int, seg: Int) -> Unit,
) {
    val d = LocalKtvDimens.current
    // Each chip keeps its original indices, so taps report positions in the nested list. For
    // example, [[a,b],[c]] becomes (0,0,a), (0,1,b), (1,0,c).
    val flat = segments.flatMapIndexed { col, line ->
        line.mapIndexed { seg, pair -> Triple(col, seg, pair) }
    }
    LazyRow(
        modifier = Modifier.weight(1f).fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(d.keyGap),
    ) {
        // Keys like "1:0" are unique because each (col, seg) pair occurs once, and LazyRow
        // requires distinct keys.
        items(
            flat,
            key = { "${it.first}:${it.second}" },
        ) { (col, seg, value) ->
            val (letter, sang) = value
            // Width is 0.54 of the key height but at least 24dp; a 40dp key gives 21.6dp, raised
            // to 24dp.
            KtvKey(
                label = letter,
                sung = sang,
                width = (d.keyHeight * 0.54f).coerceAtLeast(24.dp),
                radius = d.radius,
                fontSize = d.keyHeight * 0.64f,
                onClick = { onSegmentTap(col, seg) },
            )
        }
    }
}
