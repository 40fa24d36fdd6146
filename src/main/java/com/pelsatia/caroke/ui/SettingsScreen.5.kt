package com.pelsatia.caroke.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.access.failureText
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.SongListStyle
import kotlinx.coroutines.launch

/** 回報問題的設定卡片，以及送出前確認內容的回報對話框。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DeviceReportSection(
    repository: CatalogRepository,
    choice: LayoutChoice,
    skin: KtvSkin,
    style: SongListStyle,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val scope = rememberCoroutineScope()
    // Plain remember, so a configuration change resets the status to Idle.
    var state by remember { mutableStateOf<ReportUi>(ReportUi.Idle) }
    // 回報對話框是否開啟。
    var showDialog by remember { mutableStateOf(false) }

    SettingsCard(
        title = stringResource(R.string.report_title),
        description = stringResource(R.string.report_hint),
    ) {
        // The label and enabled flag follow the sending state, so no new report can be started
        // while one is in flight.
        KtvButton(
            text = stringResource(if (state == ReportUi.Sending) R.string.report_sending else R.string.report_button),
            icon = Icons.Filled.Share,
            onClick = { showDialog = true },
            modifier =
                Modifier
                    .width(LocalKtvDimens.current.key * 5f)
                    .height(settingsTileHeight())
                    .testTag("settings:report"),
            enabled = state != ReportUi.Sending,
        )
        // Idle and Sending show no status line. A failure prefers its own string resource and
        // otherwise falls back to the message and code.
        when (val ui = state) {
            ReportUi.Sent -> SettingsLine(stringResource(R.string.report_sent), isSuccess = true)
            is ReportUi.Failed ->
                SettingsLine(
                    stringResource(
                        R.string.report_failed,
                        ui.res?.let { stringResource(it) }
                            ?: failureText(ui.message, ui.code),
                    ),
                    true,
                )
            else -> {}
        }
    }

    // Everything remembered inside this block lives only while the dialog is shown. Reopening it
    // takes a fresh snapshot and starts a new focus request.
    if (showDialog) {
        // 開啟對話框時記下最近一張螢幕快照。
        val screenshot = remember { ScreenSnapshot.last }
        // The dialog stores chosen issues as indexes into this array, and they are mapped back to
        // text only when sending.
        val issues = stringArrayResource(R.array.report_issues).toList()
        // 勾選的問題與是否附圖，轉動畫面後仍保留。
        var chosen by rememberSaveable { mutableStateOf(listOf<Int>()) }
        // If no snapshot was taken, no image is sent, whatever this flag says.
        var withScreen by rememberSaveable { mutableStateOf(true) }
        val focus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // 正在送出時，再按一次不會重送。
                        if (state == ReportUi.Sending) return@TextButton
                        state = ReportUi.Sending
                        val report =
                            DeviceReport.collect(
                                context = context,
                                issues = chosen.map { issues[it] },
                                screen = DeviceReport.Screen.from(configuration),
                                layout = choice.name,
                                skin = skin.name,
                                songListStyle = style.name,
                            )
                        val snapshot = screenshot?.takeIf { withScreen }
                        scope.launch {
                            // The submission's result becomes the UI state. Only a successful send
                            // closes the dialog and clears the ticked issues. After a failure the
                            // dialog stays open with the same choices, so the user can press send
                            // again.
                            state = repository.submitDeviceReport(report, snapshot)
                            if (state == ReportUi.Sent) {
                                showDialog = false
                                chosen = emptyList()
                            }
                        }
                    },
                    modifier = Modifier.focusRequester(focus),
                ) { Text(stringResource(R.string.report_submit)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.report_dialog_title)) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(stringResource(R.string.report_dialog_desc))
                    Text(stringResource(R.string.report_note))
                    // 常見問題可以勾選。
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        issues.forEachIndexed { index, issue ->
                            FilterChip(
                                selected = index in chosen,
                                onClick = {
                                    chosen = if (index in chosen) chosen - index else chosen + index
                                },
                                label = { Text(issue) },
                            )
                        }
                    }
                    if (screenshot != null) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The checkbox appears only when a snapshot exists. It starts ticked,
                            // so the image is attached unless the user opts out.
                            Checkbox(checked = withScreen, onCheckedChange = { withScreen = it })
                            Text(stringResource(R.string.report_attach), modifier = Modifier.weight(1f))
                            // 讓使用者看到要附上的畫面。
                            Image(
                                bitmap = screenshot.asImageBitmap(),
                                contentDescription = null,
                                modifier =
                                    Modifier
                                        .width(120.dp)
                                        .height(120.dp * screenshot.height / screenshot.width.coerceAtLeast(1)),
                            )
                        }
                    }
                }
            },
        )
        // 對話框開啟時把焦點移到送出按鈕。
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }
}
