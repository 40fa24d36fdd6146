/*
 * Renders the message from a KtvToastState as a bordered box that fades and slides in, then hides
 * itself after TOAST_MILLIS. A LaunchedEffect keyed on the message serial restarts the timer on
 * each show call, and it clears only that serial, so a newer toast is not cut short. The last text
 * is kept in local state so the exit animation still has words to draw after the message becomes
 * null.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Display time per toast, counted from when that toast's effect starts.
 */
private const val TOAST_MILLIS = 2_000L

/** 記住一個供 [KtvToast] 使用的 [KtvToastState]。 */
@Composable
fun rememberKtvToast(): KtvToastState = remember { KtvToastState() }

@Composable
fun KtvToast(state: KtvToastState, modifier: Modifier = Modifier) {
    val message = state.message
    // 動畫過渡淡出時仍要顯示文字，所以保留最後一則。
    var shown by remember { mutableStateOf("") }
    // Set during composition, so the new text is present in the same frame the box turns visible.
    if (message != null) shown = message.second

    // 入 + 顯示 [TOAST_MILLIS] 後自動出；新 toast 會重新計時（keyed on 流水號）。
    LaunchedEffect(message?.first) {
        // A null message also launches an effect, keyed on null, which must do nothing.
        if (message == null) return@LaunchedEffect
        delay(TOAST_MILLIS)
        // If show ran again meanwhile, the key changed and this coroutine was cancelled. A stale
        // id would also be ignored by hide.
        state.hide(message.first)
    }

    val palette = LocalKtvSkin.current.palette
    val dimens = LocalKtvDimens.current
    val shape = RoundedCornerShape(dimens.corner)
    // Visibility follows the state directly, while shown only supplies the text.
    AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        // A fixed dark backdrop with the skin's focusEdge colour as a 2 dp border in the shared
        // corner shape.
        Box(
            modifier = Modifier
                .background(Color(0xE6151020), shape)
                .border(2.dp, palette.focusEdge, shape)
                .padding(horizontal = 24.dp, vertical = 12.dp),
        ) {
            Text(
                text = shown,
                fontSize = dimens.button,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
