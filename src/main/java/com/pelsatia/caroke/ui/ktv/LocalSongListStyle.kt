package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// 歌單列各版型依此渲染；預設為解析後的預設版型
val LocalSongListStyle: ProvidableCompositionLocal<SongListStyle> =
    staticCompositionLocalOf { SongListStyle.DEFAULT.resolve(KtvSkin.DEFAULT) }
