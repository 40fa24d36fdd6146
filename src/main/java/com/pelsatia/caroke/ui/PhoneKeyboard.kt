/*
 * Shows a phone-sized search keyboard whose keys scale with the available width. The caller owns
 * the search text, and each key press becomes a new query string handed back. The caller must pass
 * that string back as query, or the next press builds on stale text.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.ui.ktv.KeyboardKey
import com.pelsatia.caroke.ui.ktv.KeyboardMode
import com.pelsatia.caroke.ui.ktv.KtvKeyboard
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.SearchKeyboard

/**
 * Caps the key width on wide screens so keys stop growing past this size.
 */
private val PHONE_KEY_MAX = 64.dp

/** 手機搜尋鍵盤：依可用寬度算出鍵寬（上限 PHONE_KEY_MAX），以 PhoneListDimens 為基礎覆寫後提供給 KtvKeyboard。
 *  按 Switch 切換模式，其他鍵交給 SearchKeyboard 套用到 [query] 後回報 [onQueryChange]。 */
@Composable
fun PhoneKeyboard(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val defaultMode = KeyboardMode.default()
    // The saved mode survives recreation, and defaultMode only matters on first composition.
    var mode by rememberSaveable { mutableStateOf(defaultMode) }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // 一列 8 鍵、7 個間隔：依可用寬算 keyWidth，上限 PHONE_KEY_MAX，其他維度沿用 PhoneListDimens。
        val gap = 4.dp
        // Example: at 360dp wide, (360 − 28) / 8 = 41.5dp. At 600dp the result is 71.5dp, which is
        // capped to 64dp.
        val keyWidth = minOf((maxWidth - gap * 7) / 8, PHONE_KEY_MAX)
        CompositionLocalProvider(
            LocalKtvDimens provides PhoneListDimens.copy(key = keyWidth, keyGap = gap),
        ) {
            KtvKeyboard(
                mode = mode,
                onKey = { key ->
                    if (key == KeyboardKey.Switch) mode = mode.toggled()
                    else onQueryChange(SearchKeyboard.apply(query, key))
                },
                // 鍵盤尺寸取鍵寬的 0.8 倍。
                keyHeight = keyWidth * 0.80f,
            )
        }
    }
}
