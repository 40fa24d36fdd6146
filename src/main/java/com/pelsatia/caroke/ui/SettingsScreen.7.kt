package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.player.CacheUsage
import com.pelsatia.caroke.ui.ktv.BlockTone
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Storage section of the settings screen: the cache usage line, the clear-cache button with
// its confirmation state, and the cleared-count notice.
@Composable
internal fun StorageSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val usage = remember { mutableStateOf<CacheUsage?>(null) }
    val limit = remember { mutableLongStateOf(0L) }
    val confirming = remember { mutableStateOf(false) }
    val clearedCount = remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(Unit) {
        // Reads usage off the main thread once each time the section enters composition.
        withContext(Dispatchers.IO) { refreshStorageUsage(context, limit, usage) }
    }
    // 二次確認 4 秒後自動取消
    LaunchedEffect(confirming.value) {
        // Keying on the flag restarts this effect: confirming or cancelling sets it false, which
        // cancels the pending delay.
        if (confirming.value) {
            delay(4_000L)
            confirming.value = false
        }
    }

    SettingsCard(
        title = stringResource(R.string.settings_storage),
        description = stringResource(R.string.storage_hint),
    ) {
        // Stays hidden until the first refresh delivers usage.
        usage.value?.let {
            SettingsLine(
                text = stringResource(
                    R.string.storage_usage,
                    it.songs,
                    formatBytes(it.bytes),
                    formatBytes(limit.longValue),
                ),
                highlight = true,
            )
        }
        val label = stringResource(if (confirming.value) R.string.storage_clear_confirm else R.string.storage_clear)
        // The lambda is remembered once and reads the state objects at click time, so the first
        // tap arms confirmation and only a second tap within the window clears.
        val onClearClick: () -> Unit = remember(scope, context) {
            {
                if (confirming.value) {
                    confirming.value = false
                    // The clear runs in the composition's scope, so it is cancelled if this
                    // section leaves composition.
                    scope.launch { clearStorageCache(context, clearedCount, usage) }
                } else {
                    confirming.value = true
                }
            }
        }
        KtvButton(
            text = label,
            icon = Icons.Filled.Delete,
            onClick = onClearClick,
            modifier = Modifier
                .width(LocalKtvDimens.current.key * 5f)
                .height(settingsTileHeight())
                .testTag("settings:storage-clear"),
            enabled = (usage.value?.songs ?: 0) > 0,
            tone = if (confirming.value) BlockTone.SELECTED else BlockTone.NORMAL,
        )
        clearedCount.value?.let {
            SettingsLine(text = stringResource(R.string.storage_cleared, it))
        }
    }
}
