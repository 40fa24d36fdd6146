package com.pelsatia.caroke.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.CarokeApp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.access.failureText
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.ConnectionConfig
import com.pelsatia.caroke.catalog.MirrorSyncState
import com.pelsatia.caroke.catalog.RouteNetwork
import com.pelsatia.caroke.catalog.SyncState
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.KtvColors
import com.pelsatia.caroke.ui.ktv.KtvTextStyles
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    catalog: CatalogRepository,
    focusResetKey: Int,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sections render in this order, top to bottom.
    KtvPageScaffold(title = stringResource(R.string.settings_title), onBack = onBack, modifier = modifier) {
        DeviceCard(vm, focusResetKey)
        CatalogSection(catalog)
        AppearanceSection(vm)
        FavoritesSection(vm)
        ScoringSection(vm)
        ConnectionSection(vm, catalog)
        AboutSection()
    }
}

/** record 錯誤碼 → 本地化原因字串；未知錯誤碼回 null。 */
@Composable
@StringRes
private fun userSyncError(code: String): Int? = when (code) {
    "USER_EXISTS" -> R.string.user_sync_err_exists
    "INVALID_INPUT" -> R.string.user_sync_err_invalid
    "UNREACHABLE" -> R.string.user_sync_err_unreachable
    "TIMEOUT" -> R.string.user_sync_err_timeout
    "BAD_RESPONSE" -> R.string.user_sync_err_bad_response
    "SERVER_ERROR" -> R.string.user_sync_err_server
    else -> null
}

/** 設備報修的種類：歌曲 / 機板。 */
private const val REPORT_KIND_SONG = "song"
private const val REPORT_KIND_ROM = "rom"
// TV 無鍵盤：預設片語取代打字。
private val PRESET_ROM_TAGS = listOf(
    "滑桿按不動", "跳鍵", "聲音沒出", "畫面凍住", "PTT 沒反應",
    "麥克風沒聲", "分數不準", "文字轉譯怪", "開機進 Setup", "選單呼不出來",
)

/**
 * A new report starts as a song report with no category, note or tags.
 */
private data class ReportUi(
    val kind: String = REPORT_KIND_SONG,
    val category: String = "",
    val note: String = "",
    val tags: List<String> = emptyList(),
)

@Composable
internal fun NoteTextField(value: String, onChange: (String) -> Unit) {
    // Twice the tile height leaves room for a few lines of note text.
    androidx.compose.material3.OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().height(settingsTileHeight() * 2),
        placeholder = { Text(stringResource(R.string.report_note_ph), style = KtvTextStyles.list) },
        textStyle = KtvTextStyles.list,
        colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
            focusedTextColor = KtvColors.Ivory,
            unfocusedTextColor = KtvColors.Ivory,
            cursorColor = KtvColors.Gold,
            focusedContainerColor = KtvColors.SurfaceRaised,
            unfocusedContainerColor = KtvColors.SurfaceRaised,
        ),
    )
}

@Composable
private fun CatalogSection(catalog: CatalogRepository) {
    val count by catalog.songCount.collectAsState()
    val sync by catalog.syncState.collectAsState()
    var last by remember { mutableStateOf<Long?>(null) }
    var nasNetwork by remember { mutableStateOf<RouteNetwork?>(null) }
    // Re-read whenever the song count changes, so a sync that alters the count also refreshes the
    // timestamp. A sync that leaves the count unchanged keeps the old time until the screen is
    // recomposed from scratch.
    LaunchedEffect(count) { last = catalog.lastSyncedAt() }
    // NAS 連線位置（非阻塞，解析移到 IO 執行緒）
    LaunchedEffect(Unit) {
        // Resolved once per entry into composition, off the main thread. When nasRoute is null
        // this stays null and the label below reports the route as disabled rather than checking.
        nasNetwork = catalog.nasRoute?.let { withContext(Dispatchers.IO) { resolveNetwork(it) } }
    }
    SettingsCard(stringResource(R.string.settings_catalog)) {
        // A count not yet loaded (null) is shown as 0.
        SettingsLine(stringResource(R.string.catalog_count, count ?: 0), false, true)
        last?.let {
            SettingsLine(stringResource(R.string.catalog_synced_at, DateFormat.getDateTimeInstance().format(Date(it))))
        }
        val running = sync is SyncState.Running
        // Disabled while a sync runs, so repeated presses cannot start another one.
        KtvButton(
            stringResource(if (running) R.string.sync_running else R.string.sync_now),
            Icons.Filled.Refresh,
            { catalog.startSync() },
            modifier = Modifier.width(LocalKtvDimens.current.key * 5f).height(settingsTileHeight()),
            enabled = !running,
        )
        when (val s = sync) {
            is SyncState.Running -> {
                // The progress bar and speed appear only once the total is known. Before that,
                // Running shows just the disabled button.
                if (s.total > 0) {
                    // Percent runs 0..100 and the bar takes 0..1, so 42 becomes 0.42.
                    SettingsProgress(s.percent / 100f)
                    SettingsLine(stringResource(R.string.sync_progress_settings, s.percent, formatSpeed(s.bytesPerSec)))
                }
            }
            SyncState.NotConfigured -> SettingsLine(stringResource(R.string.sync_not_configured), error = true)
            is SyncState.Failed ->
                SettingsLine(stringResource(R.string.sync_failed, failureText(s.message, s.code)), error = true)
            else -> Unit
        }
    }
    // 連線方式：顯示用「網路」語意，不暴露 IP/URL；invite 模式不顯示。
    val app = LocalContext.current.applicationContext as CarokeApp
    val config by app.access.config.collectAsState()
    // Invite mode hides only the NAS route line. The mirror status below still shows.
    val inviteOnly = config.mode == ConnectionConfig.Mode.INVITE
    SettingsCard(stringResource(R.string.settings_connection)) {
        if (!inviteOnly) {
            val label = when {
                // 已解析 → 內網/公網；仍未解析才是「檢查中」
                catalog.nasRoute == null -> stringResource(R.string.nas_disabled)
                nasNetwork == RouteNetwork.LAN -> stringResource(R.string.nas_lan)
                nasNetwork == RouteNetwork.REMOTE -> stringResource(R.string.nas_remote)
                else -> stringResource(R.string.nas_checking)
            }
            SettingsLine(label, false, true)
        }
        MirrorStatusLine(catalog)
    }
}

/** mirror 模式下顯示「來源：NAS」+ 最近同步狀態 + 下次排程 */
@Composable
private fun MirrorStatusLine(catalog: CatalogRepository) {
    // Returns before collecting mirrorState, so outside mirror mode nothing is subscribed and no
    // lines are added.
    if (!catalog.isMirrorMode) return
    val state by catalog.mirrorState.collectAsState()
    val started = stringResource(R.string.mirror_last_started)
    val ok = stringResource(R.string.mirror_last_ok)
    val failed = stringResource(R.string.mirror_last_failed)
    val text = when (val s = state) {
        MirrorSyncState.NotConfigured -> stringResource(R.string.nas_disabled)
        MirrorSyncState.Syncing -> stringResource(R.string.mirror_source_nas) + " · " + started
        is MirrorSyncState.LastOk -> {
            // Formatted with the device's default locale and time zone.
            val whenText = DateFormat.getDateTimeInstance().format(Date(s.atMillis))
            stringResource(R.string.mirror_source_nas) + " · " +
                "$ok " + stringResource(R.string.mirror_diff_summary, s.added, s.updated, s.deleted) + " " + whenText
        }
        is MirrorSyncState.LastFailed -> stringResource(R.string.mirror_source_nas) + " · $failed ${s.message}"
        MirrorSyncState.Idle -> stringResource(R.string.mirror_source_nas)
    }
    SettingsLine(text, error = state is MirrorSyncState.LastFailed)
    // The schedule line is always shown in mirror mode. Only NotConfigured switches it to the
    // disabled text.
    SettingsLine(
        when (state) {
            // 鏡像模式每小時排一次同步
            is MirrorSyncState.NotConfigured -> stringResource(R.string.mirror_disabled)
            else -> stringResource(R.string.mirror_schedule_hourly)
        },
    )
}
