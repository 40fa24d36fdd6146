package com.pelsatia.caroke.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.catalog.RouteNetwork
import com.pelsatia.caroke.player.PlayerSettings
import kotlinx.coroutines.delay

@Composable
fun KeyShiftSection() {
    val context = LocalContext.current
    val settings = remember { PlayerSettings(context) }
    // Read once when first composed; later changes made elsewhere are not picked up here.
    var reset by remember { mutableStateOf(settings.keyResetEachSong) }
    SettingsCard(stringResource(R.string.settings_key_shift)) {
        ToggleTile(
            stringResource(R.string.settings_key_reset),
            stringResource(R.string.settings_key_reset_hint),
            reset,
        ) { checked ->
            reset = checked
            settings.keyResetEachSong = checked
        }
    }
}

// ===== Mirror status — reachability + which network path =====================

private sealed class MirrorUi {
    data object Checking : MirrorUi()
    data class Reachable(val health: MirrorClient.Health, val network: RouteNetwork) : MirrorUi()
    data object Unreachable : MirrorUi()
}

/** Polls the mirror's health every two seconds while this line is on screen. */
@Composable
private fun MirrorStatusLine(repository: CatalogRepository) {
    val route = repository.mirrorRoute
    var ui by remember { mutableStateOf<MirrorUi>(MirrorUi.Checking) }
    // Keyed on Unit, so the loop starts once per entry into composition and keeps the route and
    // repository it first captured.
    LaunchedEffect(Unit) {
        // With no route the loop never runs and ui stays Checking; the disabled text comes from
        // the route check in the when below.
        if (route == null) return@LaunchedEffect
        while (true) {
            ui = try {
                // A null health stops the polling.
                val health = repository.mirrorHealth() ?: break
                MirrorUi.Reachable(health, route.network)
            } catch (e: CatalogException) {
                MirrorUi.Unreachable
            }
            delay(2000)
        }
    }
    val netLabel = stringResource(
        if ((ui as? MirrorUi.Reachable)?.network == RouteNetwork.LAN) R.string.network_lan
        else R.string.network_remote
    )
    val warn = ui == MirrorUi.Unreachable || (ui as? MirrorUi.Reachable)?.health?.songsWritable == false
    val text = when {
        // Must stay first, because a null route leaves ui at Checking.
        route == null -> stringResource(R.string.mirror_disabled)
        ui is MirrorUi.Reachable && (ui as MirrorUi.Reachable).health.songsWritable ->
            stringResource(R.string.mirror_ok, netLabel)
        ui is MirrorUi.Reachable -> stringResource(R.string.mirror_not_writable, netLabel)
        ui == MirrorUi.Unreachable -> stringResource(R.string.mirror_unreachable)
        else -> stringResource(R.string.mirror_checking)
    }
    SettingsLine(text, warnError = warn, verbatim = !warn)

    // Job lines below the status, shown only while the mirror is reachable and reports jobs.
    val jobs = (ui as? MirrorUi.Reachable)?.health?.jobs.orEmpty()
    if (jobs.isNotEmpty()) {
        MirrorJobs(repository, jobs)
    }
}
