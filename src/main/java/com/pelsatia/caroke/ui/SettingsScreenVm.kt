/*
 * Builds a TV settings page by stacking section composables inside a page scaffold that has a
 * title and a back action, and hands the view model and catalog repository down to the sections
 * that use them. Helpers for those sections sit beside it. They map record error codes to
 * localized strings, define the shape and preset tags of a device report, supply a tall note
 * field, and render the catalog's mirror sync state. That state comes from a collected flow, so
 * the mirror lines redraw whenever it changes.
 */
package com.pelsatia.caroke.ui

// Another version of the settings screen (a view model with favourites, scoring and connection
// sections that exist nowhere); nothing calls it. It stays out of the build (see the README).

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

/**
 * Sections appear top to bottom in call order. focusResetKey goes only to DeviceCard.
 */
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    catalog: CatalogRepository,
    focusResetKey: Int,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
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
/**
 * Second report kind, beside REPORT_KIND_SONG. A ReportUi starts with the song kind.
 */
private const val REPORT_KIND_ROM = "rom"
// TV 無鍵盤：預設片語取代打字。
private val PRESET_ROM_TAGS = listOf(
    "滑桿按不動", "跳鍵", "聲音沒出", "畫面凍住", "PTT 沒反應",
    "麥克風沒聲", "分數不準", "文字轉譯怪", "開機進 Setup", "選單呼不出來",
)

/**
 * Form state for one device report. Defaults are the song kind, an empty category and note, and no
 * tags. Being a data class, it can be changed with copy.
 */
private data class ReportUi(
    val kind: String = REPORT_KIND_SONG,
    val category: String = "",
    val note: String = "",
    val tags: List<String> = emptyList(),
)

@Composable
internal fun NoteTextField(value: String, onChange: (String) -> Unit) {
    // The field is twice the settings tile height. Its text and container colours are the same
    // whether focused or not, so focus does not change its background.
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

/** mirror 模式下顯示「來源：NAS」+ 最近同步狀態 + 下次排程 */
@Composable
private fun MirrorStatusLine(catalog: CatalogRepository) {
    // When not in mirror mode, the function emits nothing and neither status line appears.
    if (!catalog.isMirrorMode) return
    // Collecting the repository's state flow makes this composable recompose on every new sync
    // state.
    val state by catalog.mirrorState.collectAsState()
    // These labels are resolved before the when so that several branches can splice them into
    // concatenated text.
    val started = stringResource(R.string.mirror_last_started)
    val ok = stringResource(R.string.mirror_last_ok)
    val failed = stringResource(R.string.mirror_last_failed)
    val text = when (val s = state) {
        MirrorSyncState.NotConfigured -> stringResource(R.string.nas_disabled)
        MirrorSyncState.Syncing -> stringResource(R.string.mirror_source_nas) + " · " + started
        is MirrorSyncState.LastOk -> {
            // Formats the epoch-millisecond timestamp with the device's default locale and
            // date-time style.
            val whenText = DateFormat.getDateTimeInstance().format(Date(s.atMillis))
            // For example, added=3, updated=1, deleted=0 gives the NAS source label, " · ", the ok
            // label, the diff summary filled with 3, 1 and 0, then the formatted time.
            stringResource(R.string.mirror_source_nas) + " · " +
                "$ok " + stringResource(R.string.mirror_diff_summary, s.added, s.updated, s.deleted) + " " + whenText
        }
        is MirrorSyncState.LastFailed -> stringResource(R.string.mirror_source_nas) + " · $failed ${s.message}"
        MirrorSyncState.Idle -> stringResource(R.string.mirror_source_nas)
    }
    // Only the LastFailed state marks the first line as an error.
    SettingsLine(text, error = state is MirrorSyncState.LastFailed)
    // The second line shows the schedule. NotConfigured shows the disabled text, and every other
    // state shows the hourly schedule.
    SettingsLine(
        when (state) {
            // 鏡像模式每小時排一次同步
            is MirrorSyncState.NotConfigured -> stringResource(R.string.mirror_disabled)
            else -> stringResource(R.string.mirror_schedule_hourly)
        },
    )
}
