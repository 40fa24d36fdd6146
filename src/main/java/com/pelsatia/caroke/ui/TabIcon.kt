/*
 * Draws a tab's icon, adding a badge with the count of upcoming queue entries on the queue tab
 * only.
 */
package com.pelsatia.caroke.ui

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelsatia.caroke.queue.QueueUiState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun tabIcon(
    item: Tab,
    state: State<QueueUiState>,
) {
    val qSize = state.value.queue.upcoming.size
    BadgedBox(
        badge = {
            if (item == Tab.QUEUE && qSize > 0) Badge { Text(qSize.toString()) }
        },
        content = { Icon(item.icon, null) },
    )
}
