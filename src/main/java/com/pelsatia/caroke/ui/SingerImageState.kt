/*
 * Returns a singer photo right away if it is cached, otherwise null. It then loads the photo in
 * the background and recomposes with it.
 */
package com.pelsatia.caroke.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import com.pelsatia.caroke.catalog.Singer
import com.pelsatia.caroke.catalog.SingerImages

/**
 * 非同步解歌手照：先取同步快取，沒有才在背景載入，不阻塞 composition。
 * [sizePx] 為載入尺寸。[images] 為 null 時不載入，回 null。
 */
@Composable
fun rememberSingerImage(images: SingerImages?, singer: Singer, sizePx: Int): ImageBitmap? {
    val state = remember(images, singer.number) {
        mutableStateOf(images?.cached(singer.number))
    }
    LaunchedEffect(state) {
        // It loads only on a cache miss for a singer that has an image. sizePx is not a key, so
        // changing only the size does not load again.
        if (state.value == null && singer.hasImage) {
            if (images != null) state.value = images.load(singer.number, sizePx)
        }
    }
    return state.value
}
