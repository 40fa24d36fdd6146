package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.remote.MarqueeItem
import com.pelsatia.caroke.remote.RemotePhone
import kotlinx.coroutines.delay

/** True → 緊湊模式（公告面板更小）；false → 全尺寸（預設）。 */
val LocalCompact = staticCompositionLocalOf { false }

/**
 * 中央公告：全螢幕中央疊放大字 + 寄件者名，淡入停留後淡出回報完成（[onDone]）。
 */
@Composable
private fun CenterMarquee(item: MarqueeItem, onDone: () -> Unit) {
    val dimens = LocalKtvDimens.current
    val palette = LocalKtvSkin.current.palette
    val compact = LocalCompact.current
    // 緊湊模式：公告縮小，仍置中醒目。
    val scale = if (compact) 1.3f else 2.2f
    // For example, a title of 20.sp gives 44.sp at full size, or 26.sp in compact mode.
    val size = dimens.title * scale
    // Keyed on the id so each new item starts fully transparent, instead of reusing the previous
    // item's finished alpha of 0.
    val alpha = remember(item.id) { Animatable(0f) }
    // Runs once per item id, taking 300 + 3500 + 400 = 4200 ms before onDone. If the id changes
    // mid-sequence, this coroutine is cancelled, so onDone is never called for the replaced item.
    LaunchedEffect(item.id) {
        alpha.animateTo(1f, tween(300))
        delay(3500)
        alpha.animateTo(0f, tween(400))
        onDone()
    }
    // The alpha is read inside the graphicsLayer block, so each animation frame only redraws the
    // layer and does not recompose the content.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha.value },
        contentAlignment = Alignment.Center,
    ) {
        // 寄件者名在上、大字在下：半透明底加強調色框。
        Column(
            Modifier
                .background(Color(0xCC120C24), RoundedCornerShape(dimens.corner * 1.5f))
                .border(2.dp, palette.list.accent, RoundedCornerShape(dimens.corner * 1.5f))
                .padding(
                    horizontal = dimens.gap * (if (compact) 1.2f else 2.5f),
                    vertical = dimens.gap * (if (compact) 0.6f else 1.5f),
                )
                .testTag("remote-marquee"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no sender, only the message text is shown.
            item.from?.let { ph ->
                Text(
                    ph.name,
                    color = phoneColor(ph, palette.list.accentHi),
                    style = TextStyle(
                        fontSize = if (compact) dimens.secondary * 0.85f else dimens.title,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            Text(
                item.text,
                color = Color.White,
                style = TextStyle(
                    fontSize = size,
                    fontWeight = FontWeight.Black,
                    lineHeight = size * 1.2f,
                ),
                textAlign = TextAlign.Center,
            )
        }
    }
}
