package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * KTV 歌曲動作：標籤、圖示與點擊動作，可另帶 modifier、enabled 與提示文字 hint。
 * [toggle] 為開關型動作（如收藏），[selected] 為其目前狀態；[contentDescription] 供無障礙朗讀。
 */
class SongAction(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val modifier: Modifier = Modifier,
    val enabled: Boolean = true,
    val hint: String? = null,
    val toggle: Boolean = false,
    val selected: Boolean = false,
    val contentDescription: String? = null,
)
