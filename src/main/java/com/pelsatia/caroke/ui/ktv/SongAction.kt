package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * KTV 歌曲動作：標籤、圖示與點擊動作，可另帶 modifier、enabled 與提示文字 hint。
 */
class SongAction(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val modifier: Modifier = Modifier,
    val enabled: Boolean = true,
    val hint: String? = null,
)
