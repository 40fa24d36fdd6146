package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.remote.MarqueeItem
import com.pelsatia.caroke.remote.MarqueeStyle
import com.pelsatia.caroke.remote.RemoteUiState
import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * 先以不設下限的 constraints 量出卡片與徽章的原生尺寸，再由 [placeQr] 算出落點，
 * 最後只組合並擺放選中的那一個。
 */
@Composable
private fun QrPlacer(
  videoAspect: Float?,
  margin: Dp,
  showInsets: Boolean,
  bottomInset: Dp,
  card: @Composable (Boolean) -> Unit,
  badge: @Composable (Boolean) -> Unit,
  modifier: Modifier = Modifier,
) {
  val density = LocalDensity.current
  val layoutDir = LocalLayoutDirection.current
  val safe = WindowInsets.safeDrawing

  SubcomposeLayout(modifier) { constraints ->
    val unbounded = constraints.copy(minWidth = 0, minHeight = 0)
    // 探測用組合：只取尺寸，不擺放。
    val cardNat =
      subcompose("probe-card") { card(false) }
        .first()
        .measure(unbounded)
    val badgeNat =
      subcompose("probe-badge") { badge(false) }
        .first()
        .measure(unbounded)

    val w = constraints.maxWidth
    val h = constraints.maxHeight
    val m = margin.roundToPx()
    val edge = QrArea(
      left = (if (showInsets) safe.getLeft(density, layoutDir) else 0) + m,
      top = (if (showInsets) safe.getTop(density) else 0) + m,
      right = w - m - (if (showInsets) safe.getRight(density, layoutDir) else 0),
      bottom = h - m - (if (showInsets) safe.getBottom(density) else 0),
    )
    val spot = placeQr(
      width = w,
      height = h,
      videoAspect = videoAspect,
      area = edge,
      bottomInset = bottomInset.roundToPx(),
      gap = 6.dp.roundToPx(),
      card = cardNat.width to cardNat.height,
      badge = badgeNat.width to badgeNat.height,
    )

    val shown =
      subcompose("shown-${spot.useCard}") {
          if (spot.useCard) {
            card(true)
          } else {
            badge(true)
          }
        }
        .first()
        .measure(unbounded)
    layout(w, h) { shown.place(spot.x, spot.y) }
  }
}

/**
 * 純函式：卡優先、徽章後援；每個先試播放矩形右側空隙，再試播放矩形下方空隙。
 * 都放不下時，徽章疊在播放畫面右緣內側、約 58% 高處。
 */
fun placeQr(
  width: Int,
  height: Int,
  videoAspect: Float?,
  area: QrArea,
  bottomInset: Int,
  gap: Int,
  card: Pair<Int, Int>,
  badge: Pair<Int, Int>,
): QrSpot {
  // 播放矩形（依 videoAspect 置中等比）；未知 → 整個畫面
  var videoW = width.toFloat()
  var videoH = height.toFloat()
  var midLeft = 0f
  var midTop = 0f
  // These guards avoid dividing by zero. Without a usable aspect, the whole screen counts as the
  // video.
  if (videoAspect != null && videoAspect > 0f && width > 0 && height > 0) {
    // A screen wider than the video pillarboxes it. For example, a 1920x1080 screen with aspect
    // 4/3 gives a 1440-wide video starting at x=240, so its right edge is 1680.
    if (videoW / videoH > videoAspect) {
      val vw = videoAspect * videoH
      midLeft = (videoW - vw) / 2
      videoW = vw
    } else {
      val vh = videoW / videoAspect
      midTop = (videoH - vh) / 2
      videoH = vh
    }
  }
  val midRightI = (midLeft + videoW).toInt()
  val midBotI = (midTop + videoH).toInt()

  for ((useCard, size) in listOf(true to card, false to badge)) {
    val (sw, sh) = size
    // 右側空隙：貼右緣、盡量靠底（保留 bottomInset）
    if (area.right - midRightI - gap >= sw && area.bottom - area.top >= sh) {
      // Lifting the item by bottomInset may push it above the area, so it is clamped to area.top.
      val y = (area.bottom - bottomInset - sh).coerceAtLeast(area.top)
      return QrSpot(area.right - sw, y, useCard)
    }
    // 下方空隙：夠高則保留 bottomInset，否則在空隙內置中
    val belowTop = midBotI + gap
    val belowAvail = area.bottom - belowTop
    if (belowAvail >= sh) {
      val y =
        if (belowAvail >= sh + bottomInset) {
          area.bottom - bottomInset - sh
        } else {
          // If the gap is too short to also keep bottomInset, the item is centered vertically
          // within the gap.
          belowTop + (belowAvail - sh) / 2
        }
      return QrSpot(area.right - sw, y, useCard)
    }
  }
  val (badgeW, badgeH) = badge
  // The badge's bottom sits at 58% of the video height.
  val y = (midTop + videoH * 0.58f - badgeH).toInt()
    .coerceIn(area.top, (area.bottom - badgeH).coerceAtLeast(area.top))
  val x = (min(area.right, midRightI) - badgeW).coerceAtLeast(area.left)
  return QrSpot(x, y, false)
}

/** 全螢幕 QR：無手機連線時一直顯示；[key] 變更後另外先顯示 15 秒。 */
@Composable
fun rememberFullscreenQr(
  remote: RemoteUiState,
  key: Long?,
): Boolean {
  val phones by remote.phones.collectAsState()
  var fresh by remember { mutableStateOf(true) }
  // Each key change cancels any pending delay and restarts the 15-second window. The first
  // composition also starts fresh.
  LaunchedEffect(key) {
    fresh = true
    delay(15_000)
    fresh = false
  }
  return phones.isEmpty() || fresh
}

@Composable
internal fun MarqueeView(item: MarqueeItem, onDone: () -> Unit) {
  when (item.style) {
    MarqueeStyle.SCROLL -> ScrollMarquee(item, onDone)
    MarqueeStyle.DANMAKU -> DanmakuMarquee(item, onDone)
    MarqueeStyle.CENTER -> CenterMarquee(item, onDone)
  }
}

/** 跑馬燈文字：有來源手機 → 該手機名字以其代表色顯示，其餘同一色。 */
@Composable
internal fun marqueeText(item: MarqueeItem): AnnotatedString {
  val kc = LocalKtvSkin.current.palette
  return buildAnnotatedString {
    // With no source phone, only the text is shown, in the default color.
    item.from?.let { p ->
      withStyle(SpanStyle(color = phoneColor(p, kc.list.accentHi))) { append(p.name) }
      append("：")
    }
    append(item.text)
  }
}
