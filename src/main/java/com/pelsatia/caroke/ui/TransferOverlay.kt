/*
 * Compose overlays that show a song's download, cache and buffer progress, plus a helper that
 * turns a queue position into text. TransferInfo and MiniStartupText read the stats supplier into
 * state remembered per song id, and TransferInfo can also hold an in-progress service status. The
 * composables recompose from that state, and TransferInfo hands it to TransferCorner and to
 * StartupCard, which only format it. queuedText is separate and resolves its strings through a
 * Context rather than composition.
 */
package com.pelsatia.caroke.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.player.TransferStats
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Live transfer readout for the player surface. [transferStats] is polled once a
 * second; [serviceStatus], when given, is polled every two seconds until it reports
 * a finished job, and its status is shown only while a job is in progress. Both
 * pollers restart when [songId] changes.
 *
 * With a null [status] this draws the corner strip at [alignment] and, while
 * [TransferStats.starting] is true, the centered startup card. With a non-null
 * [status] the pollers still run but nothing is drawn.
 */
@Composable
fun BoxScope.TransferInfo(
    songId: String,
    transferStats: () -> TransferStats,
    serviceStatus: (suspend () -> MirrorClient.Status?)?,
    status: String? = null,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.TopEnd,
) {
    // Keyed on songId, so switching songs resets both values to defaults instead of briefly
    // showing the previous song's numbers.
    var stats by remember(songId) { mutableStateOf(TransferStats()) }
    var service by remember(songId) { mutableStateOf<MirrorClient.Status?>(null) }
    LaunchedEffect(songId) {
        // The loop never exits by itself; it stops only when the effect is cancelled at delay,
        // that is, when songId changes or the composable leaves composition.
        while (true) {
            stats = transferStats()
            delay(1000)
        }
    }
    // Keyed on whether a lambda exists, not on the lambda itself, so a fresh lambda instance on
    // each recomposition does not restart polling; a different non-null lambda is ignored until
    // songId changes.
    LaunchedEffect(songId, serviceStatus != null) {
        // Without a status lambda the effect ends at once and service stays null, so no service
        // lines appear.
        val check = serviceStatus ?: return@LaunchedEffect
        while (true) {
            val s = check()
            // A null result clears the display but keeps polling. An in-progress result is shown.
            // A finished result clears the display, and the next line ends the loop for this song.
            service = if (s != null && s.inProgress) s else null
            if (s != null && !s.inProgress) break
            delay(2000)
        }
    }
    // The early return comes after both effects, so polling continues and the state is current if
    // status later becomes null.
    if (status != null) {
        return
    }
    // The alignment is applied before the caller's modifier, so the caller's padding or size works
    // within the aligned slot.
    TransferCorner(stats, service, Modifier.align(alignment).then(modifier))
    if (stats.starting) {
        StartupCard(stats, service, Modifier.align(Alignment.Center))
    }
}

/**
 * Compact text-only variant — [R.string.startup_title] over the cached percent —
 * for the mini-player. Renders nothing once [TransferStats.starting] is false.
 */
@Composable
fun MiniStartupText(
    songId: String?,
    transferStats: () -> TransferStats,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    var stats by remember(songId) { mutableStateOf(TransferStats()) }
    LaunchedEffect(songId) {
        while (true) {
            stats = transferStats()
            delay(1000)
        }
    }
    // Returning before the Column means the mini-player reserves no space once startup is over.
    if (!stats.starting) return
    val cache = stats.cache
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = stringResource(R.string.startup_title), color = Color.White, maxLines = 1, style = style)
        // The percent line needs a known positive total; without one only the title shows.
        if (cache != null && cache.totalBytes > 0) {
            Text(
                text = stringResource(R.string.startup_mini_percent, cache.percent),
                color = Color.White,
                maxLines = 1,
                style = style,
            )
        }
    }
}

/** Compact readout pinned to a corner of the player surface. */
@Composable
private fun TransferCorner(stats: TransferStats, status: MirrorClient.Status?, modifier: Modifier) {
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // Tiny readout — labelSmall, 85% alpha.
        val tiny = MaterialTheme.typography.labelSmall
        val ink = Color.White.copy(alpha = 0.85f)
        // Buffered time is shown in whole seconds by integer division, so 2999 ms reads as 2.
        Text(
            text = stringResource(
                R.string.transfer_player,
                formatSpeed(stats.bytesPerSec),
                stats.bufferedMs / 1000,
            ),
            color = ink,
            style = tiny,
        )
        // With no cache info the corner shows only the player line.
        stats.cache?.let { c ->
            val cacheText = when {
                // complete is checked first, so the full-cache text wins even when totalBytes is
                // zero or unknown.
                c.complete -> stringResource(R.string.transfer_cached_full)
                c.totalBytes > 0 -> stringResource(
                    R.string.transfer_cached_bytes,
                    formatBytes(c.cachedBytes),
                    formatBytes(c.totalBytes),
                    c.percent,
                )

                else -> stringResource(R.string.transfer_cached, c.percent)
            }
            Text(text = cacheText, color = ink, style = tiny)
        }
        val speed = status?.speedBytesPerSec
        // The corner's service line needs a speed; the percent is optional and picks the string
        // variant.
        if (status != null && speed != null) {
            val text = status.percent?.let {
                stringResource(R.string.transfer_service_percent, formatSpeed(speed), it)
            } ?: stringResource(R.string.transfer_service, formatSpeed(speed))
            Text(text = text, color = ink, style = tiny)
        }
    }
}

/** Centered startup card: bytes / %, ETA, speed, buffer, transcode. */
@Composable
private fun StartupCard(stats: TransferStats, status: MirrorClient.Status?, modifier: Modifier) {
    val c = stats.cache
    Column(
        modifier = modifier
            .widthIn(max = 420.dp)
            .padding(24.dp)
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val ink = Color.White.copy(alpha = 0.85f)
        Text(
            text = stringResource(R.string.startup_title),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // A missing cache yields a total of 0, which routes to the indeterminate branch below.
        val total = c?.totalBytes ?: 0L
        if (c != null && total > 0) {
            // The ratio is clamped, so if cachedBytes were 600 with a total of 400, 1.5 becomes a
            // full bar rather than overflowing.
            LinearProgressIndicator(
                progress = { (c.cachedBytes.toFloat() / total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                drawStopIndicator = {},
            )
            Text(
                text = stringResource(
                    R.string.startup_progress,
                    formatBytes(c.cachedBytes),
                    formatBytes(total),
                    c.percent,
                ),
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // No known total: indeterminate bar + the bytes-so-far counter.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Without cache info the counter falls back to the stats' own totalBytes.
            Text(
                text = stringResource(
                    R.string.startup_progress_unknown,
                    formatBytes(c?.cachedBytes ?: stats.totalBytes),
                ),
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // ETA uses the faster of the player's read speed and the server's transcode speed.
        val pipeBps = maxOf(stats.bytesPerSec, status?.speedBytesPerSec ?: 0L)
        // No cache means no ETA. Otherwise etaSeconds decides, from cached and total bytes and the
        // faster pipe speed, whether an estimate exists.
        val eta = c?.let { etaSeconds(it.cachedBytes, it.totalBytes, pipeBps) }
        Text(
            text = if (eta != null) {
                // The speed shown is the player's read speed, even when the ETA came from the
                // faster service speed. With 200 KB/s read and 500 KB/s service, the ETA uses 500
                // but the text says 200.
                stringResource(R.string.startup_speed, formatSpeed(stats.bytesPerSec), formatDuration(eta))
            } else {
                stringResource(R.string.startup_speed_only, formatSpeed(stats.bytesPerSec))
            },
            color = ink,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so 2300 ms
        // renders as "2.3". The second value is fixed at 1.5.
        Text(
            text = stringResource(
                R.string.startup_buffer,
                String.format(Locale.ROOT, "%.1f", stats.bufferedMs / 1000.0),
                String.format(Locale.ROOT, "%.1f", 1.5),
            ),
            color = ink,
            style = MaterialTheme.typography.bodyMedium,
        )
        val speed = status?.speedBytesPerSec
        val pct = status?.percent
        // Unlike the corner, the card's service line needs both a speed and a percent.
        if (speed != null && pct != null) {
            Text(
                text = stringResource(R.string.startup_service, formatSpeed(speed), pct),
                color = ink,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Minutes and seconds for ≥60s, else seconds only. */
@Composable
private fun formatDuration(seconds: Long): String =
    if (seconds >= 60) {
        // For 135 seconds this passes 2 minutes and 15 seconds.
        stringResource(
            R.string.duration_minutes,
            (seconds / 60).toInt(),
            (seconds % 60).toInt(),
        )
    } else {
        // Anything under 60, including zero, is shown as plain seconds.
        stringResource(R.string.duration_seconds, seconds.toInt())
    }

/**
 * Queue position text: null when [ahead] is null, the "queued" text with [ahead]
 * when it is positive, otherwise the "up next" text.
 */
fun queuedText(ahead: Int?, context: Context): String? = when {
    ahead == null -> null
    // Only a positive count gets the queued text, so 3 shows the queued text with 3, while 0 or a
    // negative value falls through to "up next".
    ahead > 0 -> context.getString(R.string.player_queued, ahead)
    else -> context.getString(R.string.player_queued_next)
}
