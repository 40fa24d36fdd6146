/*
 * Shows a modal dialog that mirrors the update manager's current state and routes button presses
 * back to that manager. UpdateDialog observes the state flow, picks the title, body and buttons
 * for each state, and passes them to UpdateAlert. UpdateAlert builds the AlertDialog and moves
 * keyboard focus onto one of its buttons. Downloading updates the progress body without moving
 * focus.
 */
package com.pelsatia.caroke.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.ui.formatSpeed

/**
 * 依 [UpdateState] 決定顯示哪一種對話框；其他狀態不顯示。
 * 對話框內按鈕預設拿焦點。
 */
@Composable
fun UpdateDialog(manager: AppUpdateManager) {
    // Each new state value recomposes this when, so the dialog switches its content as the manager
    // moves through its states. The confirm lambdas are remembered with s as a key, so a new
    // release or apk gets a fresh lambda. Dismiss only needs manager.
    when (val s = manager.state.collectAsState().value) {
        is UpdateState.Available -> UpdateAlert(
            title = stringResource(R.string.update_available, s.release.versionName),
            confirm = stringResource(R.string.update_now) to remember(manager, s) { { manager.download(s.release) } },
            dismiss = stringResource(R.string.update_later) to remember(manager) { manager::dismiss },
            text = {
                val notes = s.release.notes
                Text(
                    text = notes.ifBlank { stringResource(R.string.update_no_notes) },
                    modifier = Modifier
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState()),
                )
            },
        )

        is UpdateState.Downloading -> UpdateAlert(
            title = stringResource(R.string.update_downloading, s.release.versionName),
            confirm = null,
            dismiss = stringResource(R.string.update_cancel) to remember(manager) { manager::dismiss },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The lambda form reads percent when the bar is drawn, and dividing by 100
                    // maps it to the bar's fraction: a percent of 42 gives 0.42.
                    LinearProgressIndicator(
                        progress = { s.percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The percent and the formatted bytesPerSec go into the update_progress
                    // string, so the text changes with each progress update.
                    Text(stringResource(R.string.update_progress, s.percent, formatSpeed(s.bytesPerSec)))
                }
            },
        )

        is UpdateState.NeedsPermission -> {
            // This flag is remembered only while this branch stays in composition. Leaving
            // NeedsPermission and returning starts it again at false.
            var noSettings by remember { mutableStateOf(false) }
            // The confirm lambda stores the negated result of openPermissionSettings, so the flag
            // turns true when that call returns false.
            UpdateAlert(
                title = stringResource(R.string.update_permission_title),
                confirm = stringResource(R.string.update_open_settings) to remember(manager) {
                    { noSettings = !manager.openPermissionSettings() }
                },
                dismiss = stringResource(R.string.update_later) to remember(manager) { manager::dismiss },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.update_permission_message))
                        // The manual-settings hint appears in the error color only after an
                        // attempt to open the settings has failed.
                        if (noSettings) {
                            Text(
                                text = stringResource(R.string.update_permission_manual),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                },
            )
        }

        is UpdateState.Installing -> UpdateAlert(
            title = stringResource(R.string.update_installing, s.release.versionName),
            confirm = stringResource(R.string.update_install_again) to remember(manager, s) { { manager.install(s.release, s.apk) } },
            dismiss = stringResource(R.string.update_close) to remember(manager) { manager::dismiss },
            text = {},
        )

        is UpdateState.Failed -> UpdateAlert(
            title = stringResource(R.string.update_failed),
            confirm = null,
            dismiss = stringResource(R.string.update_close) to remember(manager) { manager::dismiss },
            text = { Text(s.message) },
        )

        else -> Unit
    }
}

/**
 * @param confirm null 代表沒有確認按鈕（下載中、安裝失敗訊息）。
 * 無確認按鈕時焦點給「取消」；有確認時給「確認」。
 */
@Composable
private fun UpdateAlert(
    title: String,
    confirm: Pair<String, () -> Unit>?,
    dismiss: Pair<String, () -> Unit>,
    text: @Composable () -> Unit,
) {
    // This requester persists across recompositions, so progress updates reuse the same requester.
    val focusRequester = remember { FocusRequester() }
    // A dismiss request from outside the buttons runs the same action as the dismiss button.
    AlertDialog(
        onDismissRequest = dismiss.second,
        confirmButton = {
            if (confirm != null) {
                // The requester goes on the confirm button when there is one, and on the dismiss
                // button otherwise. Exactly one button carries it.
                TextButton(
                    onClick = confirm.second,
                    modifier = Modifier.focusRequester(focusRequester),
                ) { Text(confirm.first) }
            }
        },
        dismissButton = {
            TextButton(
                onClick = dismiss.second,
                modifier = if (confirm == null) Modifier.focusRequester(focusRequester) else Modifier,
            ) { Text(dismiss.first) }
        },
        title = { Text(title) },
        text = text,
    )
    // 對話框換內容（例如下載進度更新）時不要把焦點搶走。
    LaunchedEffect(title, confirm == null) {
        // runCatching absorbs any exception requestFocus throws, for example if the requester
        // isn't attached yet. Changing state, such as Available to Downloading, changes the title
        // and runs this effect again, so focus moves to the new dialog's button.
        runCatching { focusRequester.requestFocus() }
    }
}
