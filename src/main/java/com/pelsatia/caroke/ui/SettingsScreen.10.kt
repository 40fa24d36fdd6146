package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin

// Background transfer jobs with progress and speed, song names resolved
// from the catalog.
@Composable
private fun MirrorJobs(repository: CatalogRepository, list: List<MirrorClient.Status>) {
    val numbers = list.mapNotNull { it.songNumber }
    val names = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Re-runs whenever the list of song numbers changes, cancelling any lookup still in progress.
    LaunchedEffect(numbers) {
        val known = names.value
        val missing = numbers.filter { it !in names.value }
        // A song the repository can't find maps to its own number, so it is stored and not looked
        // up again on the next run.
        val fetched = missing.associateWith { n ->
            repository.song(n)?.let { "${it.name} - ${it.singer}" } ?: n
        }
        names.value = known + fetched
    }
    Spacer(Modifier.height(4.dp))
    Text(
        stringResource(R.string.mirror_jobs_title),
        color = LocalKtvSkin.current.palette.cardText,
        style = settingsLabelStyle().copy(fontWeight = FontWeight.Bold),
    )
    val queued = stringResource(R.string.mirror_job_queued)
    val accent = LocalKtvSkin.current.palette.list.accent2
    list.forEach { job ->
        val song = job.songNumber?.let { names.value[it] ?: it }
        // A known percentage takes precedence over the queued label; other states without one show
        // no progress.
        val pct = job.percent?.let { "$it%" } ?: if (job.state == "queued") queued else null
        val speed = job.speedBytesPerSec?.let { formatSpeed(it) }
        // Missing parts are dropped rather than leaving empty separators.
        val line = listOfNotNull(song, pct, speed).joinToString("・")
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Spacer(Modifier.size(6.dp).drawBehind { drawCircle(accent) })
            SettingsLine(line)
        }
    }
}
