/*
 * Draws the phone-remote layer over the player: a marquee message, a column of sound-effect
 * bursts, and a room QR code. RemoteOverlay collects the RemoteUiState flows and shows the current
 * marquee and each burst, keyed by id. Every marquee and burst calls back through marqueeDone or
 * fxDone when its animation ends, so the state can drop it. The QR goes through QrPlacer, which
 * measures both the card and the badge, asks the pure placeQr function for a spot, and then
 * composes and places only the chosen one. The compact flag reaches the nested views through
 * LocalCompact, and the QR modules come from ZXing through encodeQr.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.pelsatia.caroke.R
import com.pelsatia.caroke.remote.FxBurst
import com.pelsatia.caroke.remote.FxKind
import com.pelsatia.caroke.remote.MarqueeItem
import com.pelsatia.caroke.remote.MarqueeStyle
import com.pelsatia.caroke.remote.QrPlacement
import com.pelsatia.caroke.remote.RemotePhone
import com.pelsatia.caroke.remote.RemotePrefs
import com.pelsatia.caroke.remote.RemoteStatus
import com.pelsatia.caroke.remote.RemoteUiState
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Fraction of the video rectangle's height. In placeQr's fallback, the badge's bottom edge is
 * aligned to this height.
 */
private const val LYRICS_TOP = 0.58f

// Whether the overlay is drawn in its compact layout: when true, the marquee renders as a slimmer
// bar with smaller text and a shorter flight distance, and the announcement panel is smaller.
private val LocalCompact = staticCompositionLocalOf { false }

/**
 * Static composition local that is null unless an ancestor provides a RemoteUiState; changing the
 * provided value recomposes the whole subtree below it.
 */
val LocalRemoteUi: ProvidableCompositionLocal<RemoteUiState?> = staticCompositionLocalOf<RemoteUiState?> { null }

// ── 效果常數 ────────────────────────

private const val FX_MILLIS = 3000

/**
 * Number of particles generated for each burst by particles().
 */
private const val PARTICLES = 16

/**
 * Number of danmaku lanes; Random(item.id).nextInt(LANES) picks a lane index from 0 to 3.
 */
private const val LANES = 4

/**
 * How long a center announcement stays fully opaque, between its 300 ms fade-in and 400 ms
 * fade-out, for about 4.2 s in total.
 */
private const val CENTER_HOLD_MS = 3500L

/**
 * How long rememberFullscreenQr keeps returning true after its key changes, even while phones are
 * connected.
 */
private const val FULLSCREEN_QR_MS = 15000L

/**
 * Test tag on the column that holds the effect bursts.
 */
internal const val REMOTE_FX_TAG = "remote-fx"

/**
 * Test tag on the placed QR card or badge; the measuring copies in QrPlacer are composed without
 * it.
 */
const val REMOTE_QR_TAG = "remote-qr"

/**
 * Test tag shared by all three marquee styles.
 */
const val REMOTE_MARQUEE_TAG = "remote-marquee"

/**
 * Colour of the dark QR modules. The marquee backgrounds reuse the same RGB with their own alpha.
 */
private val QR_DARK = Color(0xFF120C24)

/**
 * 播放器上方的手機遙控總覽層：跑馬燈、音效動畫，以及房間 QR。
 *
 * 注意：
 * - 非 compact 時跟隨系統列 insets
 * - 音效動畫固定貼齊底部
 */
@Composable
fun RemoteOverlay(
    remote: RemoteUiState,
    compact: Boolean,
    /** 外部控制 QR 面板顯示；僅在 qrPlacement 為 HOME 時生效。 */
    showQr: Boolean,
    modifier: Modifier = Modifier,
    /** 底部留白：音效動畫與 QR 區往上讓出的距離 */
    bottomInset: Dp = 0.dp,
    /** 影片內容可視區域的比例，交給 QrPlacer；可為 null */
    videoAspect: Float? = null,
) {
    // Each collected flow recomposes the overlay when it emits; the marquee is a single nullable
    // item, while fx is a list.
    val prefs by remote.prefs.collectAsState()
    val status by remote.status.collectAsState()
    val phones by remote.phones.collectAsState()
    val marquee by remote.marquee.collectAsState()
    val fx by remote.fx.collectAsState()
    val dimens = LocalKtvDimens.current

    // The marquee and fx layer get their padding here. Compact mode uses a fixed 8dp and ignores
    // system insets. Otherwise the layer is padded by the safe-drawing insets and then by the
    // skin's screen padding. The QR is outside this box and computes its own insets in QrPlacer.
    val baseModifier =
        if (compact) {
            Modifier.fillMaxSize().padding(8.dp)
        } else {
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = dimens.screenPaddingH, vertical = dimens.screenPaddingV)
        }
    // compact 模式裁成圓角
    val finalModifier =
        if (compact) {
            // The clip covers everything in the overlay, QR included, so nothing draws past the
            // rounded corners of the compact frame.
            modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(dimens.corner))
        } else {
            modifier.fillMaxSize()
        }

    // Provides the compact flag so MarqueeView and FxBurstView can read it without extra
    // parameters.
    CompositionLocalProvider(LocalCompact provides compact) {
        Box(finalModifier) {
            Box(baseModifier) {
                // 跑馬燈在最上方
                marquee?.let { item ->
                    key(item.id) {
                        // key(item.id) gives each new marquee fresh remembered animations instead
                        // of reusing the previous item's. The onDone callback passes the id back
                        // so the state removes that item.
                        MarqueeView(item = item, onDone = { remote.marqueeDone(item.id) })
                    }
                }

                // 音效動畫固定在左下角，往上讓出 bottomInset
                if (fx.isNotEmpty()) {
                    // Bursts stack top to bottom in list order, pinned to the bottom-start corner
                    // and raised by bottomInset.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(bottom = bottomInset)
                            .testTag(REMOTE_FX_TAG),
                        verticalArrangement = Arrangement.spacedBy(dimens.gap * 0.5f),
                    ) {
                        fx.forEach { burst ->
                            key(burst.id) {
                                // The key keeps each burst's animation tied to its id, so removing
                                // one burst does not restart the others.
                                FxBurstView(burst = burst, onDone = { remote.fxDone(burst.id) })
                            }
                        }
                    }
                }
            }

            // Null for any status other than Connected, which hides the QR.
            val connected = status as? RemoteStatus.Connected
            // QR 僅在已連線、遙控啟用且擺放位置為 HOME 時顯示
            if (showQr && connected != null && prefs.enabled && prefs.qrPlacement == QrPlacement.HOME) {
                // The same margin the non-compact layer uses horizontally. QrPlacer adds the
                // insets itself when showInsets is true.
                val padding = if (compact) 8.dp else dimens.screenPaddingH

                // Both lambdas take a shown flag: false for the copies QrPlacer only measures,
                // true for the one it places.
                QrPlacer(
                    videoAspect = videoAspect,
                    margin = padding,
                    showInsets = !compact,
                    bottomInset = bottomInset,
                    card = { shown ->
                        QrCardSlot(
                            compact = compact,
                            connected = connected,
                            phones = phones,
                            shown = shown,
                        )
                    },
                    badge = { shown -> QrBadgeSlot(connected = connected, shown = shown) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}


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
  // Insets are read here and converted to pixels inside the layout, using the current density and
  // layout direction.
  val safe = WindowInsets.safeDrawing

  // SubcomposeLayout lets both candidates be measured before deciding which one to compose for
  // real.
  SubcomposeLayout(modifier) { constraints ->
    val unbounded = constraints.copy(minWidth = 0, minHeight = 0)
    // 探測用組合：只取尺寸，不擺放。
    val cardNat =
      subcompose("probe-card") { card(false) }
        .first()
        .measure(unbounded)
    // Like the card, the badge is measured with min constraints set to 0, so its size is its
    // natural size rather than stretched to fill.
    val badgeNat =
      subcompose("probe-badge") { badge(false) }
        .first()
        .measure(unbounded)

    // With Modifier.fillMaxSize these bounds are the overlay's full size, and the QR position is
    // computed in the same pixel space.
    val w = constraints.maxWidth
    val h = constraints.maxHeight
    val m = margin.roundToPx()
    // Example: w = 1920, m = 24 and no insets give left 24 and right 1896. Insets are added only
    // when showInsets is true, that is, outside compact mode.
    val area = QrArea(
      left = (if (showInsets) safe.getLeft(density, layoutDir) else 0) + m,
      top = (if (showInsets) safe.getTop(density) else 0) + m,
      right = w - m - (if (showInsets) safe.getRight(density, layoutDir) else 0),
      bottom = h - m - (if (showInsets) safe.getBottom(density) else 0),
    )
    // Card and badge sizes go in as (width, height) pairs of natural pixel sizes; gap is a fixed
    // 6dp.
    val spot = placeQr(
      width = w,
      height = h,
      videoAspect = videoAspect,
      area = area,
      bottomInset = bottomInset.roundToPx(),
      gap = 6.dp.roundToPx(),
      card = cardNat.width to cardNat.height,
      badge = badgeNat.width to badgeNat.height,
    )

    // The slot id depends on useCard, so switching between card and badge composes a distinct
    // slot. The probe slots are never placed.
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
    // The layout takes the full size, and only the chosen composable is placed, at the computed
    // top-left offset.
    layout(w, h) { shown.place(spot.x, spot.y) }
  }
}

/**
 * 純函式：卡優先、徽章後援；每個先試播放矩形右側空隙，再試播放矩形下方空隙。
 * 都放不下時，徽章疊在播放畫面右緣內側、約 58% 高處。
 */
internal fun placeQr(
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
  // videoW and videoH start as the whole screen. midLeft and midTop are the letterbox offsets of
  // the video rectangle inside it.
  var videoH = height.toFloat()
  var midLeft = 0f
  var midTop = 0f
  // With a null or non-positive aspect, or a zero-sized screen, the video rectangle stays the
  // whole screen, so midRightI equals width and the right gap is usually negative.
  if (videoAspect != null && videoAspect > 0f && width > 0 && height > 0) {
    // Screen wider than the video means pillarbox. Example: 1920x1080 with aspect 4/3 gives vw =
    // 1440 and midLeft = 240, so the video's right edge is at 1680.
    if (videoW / videoH > videoAspect) {
      val vw = videoAspect * videoH
      midLeft = (videoW - vw) / 2
      videoW = vw
    } else {
      // Screen narrower than the video means letterbox. Example: 1024x768 with aspect 16/9 gives
      // vh = 576 and midTop = 96, so the video's bottom edge is at 672.
      val vh = videoW / videoAspect
      midTop = (videoH - vh) / 2
      videoH = vh
    }
  }
  val midRightI = (midLeft + videoW).toInt()
  val midBotI = (midTop + videoH).toInt()

  // The card is tried first, then the badge. Each tries the right-side gap before the gap below
  // the video, and the first fit wins.
  for ((useCard, size) in listOf(true to card, false to badge)) {
    val (sw, sh) = size
    // 右側空隙：貼右緣、盡量靠底（保留 bottomInset）
    if (area.right - midRightI - gap >= sw && area.bottom - area.top >= sh) {
      // coerceAtLeast keeps the top edge inside the area when bottomInset is larger than the room
      // below the item.
      val y = (area.bottom - bottomInset - sh).coerceAtLeast(area.top)
      return QrSpot(area.right - sw, y, useCard)
    }
    // 下方空隙：夠高則保留 bottomInset，否則在空隙內置中
    val belowTop = midBotI + gap
    val belowAvail = area.bottom - belowTop
    // Example: midBotI 672, gap 6 and area.bottom 760 give belowTop 678 and 82 px available. A
    // 70-px badge fits, and with bottomInset 20 it is centred, so y = 678 + 6 = 684.
    if (belowAvail >= sh) {
      val y =
        if (belowAvail >= sh + bottomInset) {
          area.bottom - bottomInset - sh
        } else {
          belowTop + (belowAvail - sh) / 2
        }
      return QrSpot(area.right - sw, y, useCard)
    }
  }
  // Reached only when neither item fits either gap. The result always uses the badge.
  val (badgeW, badgeH) = badge
  // Example: midTop 0, videoH 1080 and badge height 120 give 626.4 - 120, so y = 506. The clamp
  // keeps the badge inside the area even when the area is shorter than the badge.
  val y = (midTop + videoH * LYRICS_TOP - badgeH).toInt()
    .coerceIn(area.top, (area.bottom - badgeH).coerceAtLeast(area.top))
  // The badge sits inside the nearer of the area's right edge and the video's right edge, but
  // never left of area.left.
  val x = (min(area.right, midRightI) - badgeW).coerceAtLeast(area.left)
  return QrSpot(x, y, false)
}

/** The area the QR may use, in pixels: the screen minus the margin and (optionally) the insets. */
internal data class QrArea(val left: Int, val top: Int, val right: Int, val bottom: Int)

/**
 * The QR card for [QrPlacer]: room, code and phone count; smaller in [compact]. Only the placed
 * copy ([shown]) carries the test tag, not the one composed to measure it.
 */
@Composable
private fun QrCardSlot(compact: Boolean, connected: RemoteStatus.Connected, phones: List<RemotePhone>, shown: Boolean) {
    /**
     * In compact mode the QR code takes the row height; otherwise Dp.Unspecified lets RemoteQrCard
     * use its default of 1.6 row heights.
     */
    val d = LocalKtvDimens.current
    /**
     * Only the placed copy sets withTestTag, so the tag exists once in the tree.
     */
    RemoteQrCard(
        joinUrl = connected.joinUrl,
        room = connected.room,
        phoneCount = phones.size,
        size = if (compact) d.rowHeight else Dp.Unspecified,
        withTestTag = shown,
    )
}

/** The smaller QR badge, used where the card does not fit. */
@Composable
private fun QrBadgeSlot(connected: RemoteStatus.Connected, shown: Boolean) {
    // As with the card, the tag is set only when shown is true.
    RemoteQrBadge(joinUrl = connected.joinUrl, room = connected.room, withTestTag = shown)
}

/** 全螢幕 QR：無手機連線時一直顯示；[key] 變更後另外先顯示 15 秒。 */
@Composable
fun rememberFullscreenQr(
  remote: RemoteUiState,
  key: Long?,
): Boolean {
  val phones by remote.phones.collectAsState()
  // fresh survives recomposition because the remember has no key. Only the effect below changes
  // it.
  var fresh by remember { mutableStateOf(true) }
  // The effect runs at first composition (even when key is null) and again on every key change, so
  // the 15 s window restarts each time. A restart cancels the pending delay.
  LaunchedEffect(key) {
    fresh = true
    delay(FULLSCREEN_QR_MS)
    fresh = false
  }
  // True while no phone is connected, or during the window after the latest key change.
  return phones.isEmpty() || fresh
}

/**
 * Dispatches on the item's style; every variant calls onDone once its own animation finishes, so
 * the state can move to the next item.
 */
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
  // The name colour comes from the phone's hex colour, falling back to the skin's accentHi when
  // that colour is invalid or too dark.
  val palette = LocalKtvSkin.current.palette
  return buildAnnotatedString {
    item.from?.let { p ->
      withStyle(SpanStyle(color = phoneColor(p, palette.list.accentHi))) { append(p.name) }
      // A full-width colon separates the sender's name from the message; items without a sender
      // show only the text.
      append("：")
    }
    append(item.text)
  }
}

/**
 * Song-change marquee bar: a translucent dark band edged top and bottom with the skin's accent
 * line, drawn full width. Height follows the skin's bar dimensions.
 */
@Composable
private fun ScrollMarquee(item: MarqueeItem, onDone: () -> Unit) {
    // The bar height comes from the skin: 0.62 of barHeight in compact mode, 0.9 of
    // controlBarHeight otherwise.
    val dims = LocalKtvDimens.current
    val accent = LocalKtvSkin.current.palette.list.accent
    val compact = LocalCompact.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(if (compact) dims.barHeight * 0.62f else dims.controlBarHeight * 0.9f)
            .background(Color(0xE6120C24))
            // Accent lines along the top and bottom edges, remembered per accent color.
            .drawBehind(remember(accent) {
                {
                    // Each accent line is 1.5dp thick. The bottom one is drawn at height minus
                    // that thickness so it stays inside the band.
                    val line = 1.5.dp.toPx()
                    drawRect(accent, size = Size(size.width, line))
                    drawRect(
                        accent,
                        topLeft = Offset(0f, size.height - line),
                        size = Size(size.width, line)
                    )
                }
            })
            .testTag(REMOTE_MARQUEE_TAG),
        contentAlignment = Alignment.CenterStart
    ) {
        // The speed argument is in dp per second; compact mode flies slower because its bar is
        // narrower.
        FlyingText(item.id, if (compact) 90.dp else 150.dp, onDone = onDone) {
            Text(
                text = marqueeText(item),
                color = Color.White,
                maxLines = 1,
                style = TextStyle(
                    fontSize = if (compact) dims.secondary else (dims.title * 1.05f),
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/**
 * Danmaku items fly across the upper part of the screen, each in a lane picked from its id.
 */
@Composable
private fun DanmakuMarquee(item: MarqueeItem, onDone: () -> Unit) {
    val dims = LocalKtvDimens.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Seeding Random with the id makes the lane stable across recompositions. Example,
        // non-compact: lane 2 sits at 0.28 of the height and lane 0 at 0.12.
        val track = remember(item.id) { Random(item.id).nextInt(LANES) }
        val compact = LocalCompact.current
        // Each item flies in one of four lanes picked from its id; lanes sit closer together
        // and nearer the top in compact mode.
        val topPad = if (compact) maxHeight * (track * 0.1f + 0.04f)
        else maxHeight * (track * 0.08f + 0.12f)
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = topPad)
                .testTag(REMOTE_MARQUEE_TAG),
            contentAlignment = Alignment.TopStart
        ) {
            // Danmaku uses faster speeds than the scroll bar: 220dp per second normally, 130 in
            // compact mode.
            FlyingText(item.id, if (compact) 130.dp else 220.dp, onDone = onDone) {
                Text(
                    text = marqueeText(item),
                    color = Color.White,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = if (compact) dims.secondary else dims.title,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}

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
    val size = dimens.title * scale
    // Opacity starts at 0 and is remembered per item id, so a new item restarts the fade.
    val alpha = remember(item.id) { Animatable(0f) }
    // Fade in over 300 ms, hold, fade out over 400 ms, then report done. If the item leaves
    // composition first, the coroutine is cancelled and onDone is never called.
    LaunchedEffect(item.id) {
        alpha.animateTo(1f, tween(300))
        delay(CENTER_HOLD_MS)
        alpha.animateTo(0f, tween(400))
        onDone()
    }
    // Reading alpha.value inside graphicsLayer applies the fade at draw time without recomposing
    // the column.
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
                .testTag(REMOTE_MARQUEE_TAG),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The sender line appears only when the message came from a phone, in that phone's
            // colour.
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
            // Long messages may wrap; the line height is 1.2 times the font size, and the lines
            // are centred.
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

// Slides its content across the full width at the given speed, then calls onDone.
@Composable
private fun FlyingText(
    id: Long,
    speed: Dp,
    onDone: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Speed is converted to px per second. The duration below is the box width divided by this
    // speed, so a 1080-px box at 300 px/s gives 3600 ms.
    val speedPx = with(LocalDensity.current) { speed.toPx() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds(),
    ) {
        // maxWidth is the available width, and the content starts just past the right edge at x =
        // w.
        val w = constraints.maxWidth.toFloat()
        // Stays 0 until the content is first measured. It is remembered per id, so a new item
        // starts unmeasured again.
        val textWidth = remember(id) { mutableIntStateOf(0) }
        val x = remember(id) { Animatable(w) }
        // Keyed on the measured width as well: if the width changes mid-flight, the effect
        // restarts and animates from the current x toward the new end point, with a fresh full
        // duration.
        LaunchedEffect(id, textWidth.intValue) {
            // Only animate once the content has been measured.
            if (textWidth.intValue <= 0) return@LaunchedEffect
            // The end value is -(w + textWidth), so the content ends well past the left edge;
            // onDone runs only after the animation completes.
            x.animateTo(-(w + textWidth.intValue), tween((w / speedPx * 1000).toInt(), easing = LinearEasing))
            onDone()
        }
        // wrapContentWidth with unbounded = true lets the text keep its natural width even when
        // wider than the box. onSizeChanged reports that width, which starts the effect above.
        Box(
            modifier = Modifier
                .graphicsLayer { translationX = x.value }
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .onSizeChanged { textWidth.intValue = it.width },
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/**
 * Returns a string resource id; the caller formats it with the sender's name.
 */
private fun fxLabel(kind: FxKind): Int = when (kind) {
    FxKind.CLAP -> R.string.remote_fx_clap
    FxKind.CHEER -> R.string.remote_fx_cheer
    FxKind.WHISTLE -> R.string.remote_fx_whistle
    FxKind.LAUGH -> R.string.remote_fx_laugh
    FxKind.RIMSHOT -> R.string.remote_fx_rimshot
    FxKind.HEART -> R.string.remote_fx_heart
    FxKind.ENCORE -> R.string.remote_fx_encore
    FxKind.BIRTHDAY -> R.string.remote_fx_birthday
    FxKind.BOO -> R.string.remote_fx_boo
}

/**
 * Several kinds share an icon: CLAP and ENCORE, WHISTLE and RIMSHOT, and CHEER and BIRTHDAY.
 */
private fun fxIcon(kind: FxKind): ImageVector = when (kind) {
    FxKind.CLAP -> KtvIcons.thumbUp
    FxKind.CHEER -> Icons.Filled.Star
    FxKind.WHISTLE -> KtvIcons.musicNote
    FxKind.LAUGH -> Icons.Filled.Face
    FxKind.RIMSHOT -> KtvIcons.musicNote
    FxKind.HEART -> Icons.Filled.Favorite
    FxKind.ENCORE -> KtvIcons.thumbUp
    FxKind.BIRTHDAY -> Icons.Filled.Star
    FxKind.BOO -> KtvIcons.thumbDown
}

/**
 * The fields are unit fractions that drawParticles scales to pixels; color indexes the four-entry
 * colour list built in FxBurstView.
 */
private class Particle(
    val x: Float,      // 起散點 X（0..1）
    val drift: Float,  // 左右飄動幅度比（-1..1）
    val rise: Float,   // 上飄距離比（0.6..1.0）
    val size: Float,   // 大小（0.6..1.4）
    val delay: Float,  // 起始延遲（0..0.35）
    val color: Int,    // index
)

/**
 * 遙控特效提示：來源手機配色的藥丸 + 上飄彩點／愛心（[FxKind.HEART] 時）。
 * 依 [FxBurst.id] 各自重播，3 秒動畫結束後經 [onDone] 移除。
 */
@Composable
private fun FxBurstView(burst: FxBurst, onDone: () -> Unit) {
    val d = LocalKtvDimens.current
    val p = LocalKtvSkin.current.palette
    /**
     * The pill's border, icon and first particle colour follow the sender's phone colour, or
     * accentHi when there is no sender.
     */
    val accent = burst.from?.let { phoneColor(it, p.list.accentHi) } ?: p.list.accentHi
    /**
     * Burst progress from 0 to 1, remembered per burst id and driven once by the effect below.
     */
    val anim = remember(burst.id) { Animatable(0f) }
    LaunchedEffect(burst.id) {
        anim.animateTo(1f, tween(FX_MILLIS, easing = LinearEasing))
        onDone()
    }
    /**
     * Particle layout is generated once per burst id, so recompositions do not reshuffle it.
     */
    val seed = remember(burst.id) { particles(burst.id) }
    /**
     * Exactly four colours, matching the 0 to 3 range of Particle.color.
     */
    val colors = listOf(accent, p.list.accent2, Color(0xFFFFD25E), p.list.accentHi)
    val from = burst.from?.name ?: stringResource(R.string.remote_someone)

    /**
     * RoundedCornerShape(50) means 50 percent corners, which turns the row into a pill.
     */
    val shape = RoundedCornerShape(50)
    val compact = LocalCompact.current
    Row(
        Modifier
            .graphicsLayer {
                val r = anim.value
                // Fades in over the first 8% of the burst (240 ms) and out over the last 20% (600
                // ms). Example: r = 0.9 gives alpha 0.5.
                alpha = when {
                    r < 0.08f -> r / 0.08f
                    r > 0.80f -> (1f - r) / 0.20f
                    else -> 1f
                }
            }
            .drawBehind {
                // drawBehind does not clip, so particles rising above the pill are still drawn. In
                // compact mode they are scaled to 0.55.
                drawParticles(this, seed, anim.value, colors, burst.kind == FxKind.HEART, if (compact) 0.55f else 1f)
            }
            .background(Color(0xF02A1D4F), shape)
            .border(2.dp, accent, shape)
            .padding(horizontal = d.gap * (if (compact) 0.8f else 1.4f), vertical = d.gap * (if (compact) 0.35f else 0.7f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(d.gap * (if (compact) 0.5f else 1f)),
    ) {
        Icon(fxIcon(burst.kind), null, Modifier.size(d.icon * (if (compact) 0.85f else 1.25f)), tint = accent)
        // The label resource takes the sender's name, or the 'someone' string when the burst has
        // no sender.
        Text(stringResource(fxLabel(burst.kind), from), color = Color.White, maxLines = 1,
            style = TextStyle(fontSize = if (compact) d.secondary * 0.9f else d.title, fontWeight = FontWeight.Bold))
    }
}

// 以 burst id 為種子，同一 burst 的粒子配置固定。
private fun particles(seed: Long): List<Particle> {
    // Same seed, same sequence, so one burst id always gives the same particles.
    val rnd = Random(seed)
    return (0 until PARTICLES).map {
        Particle(
            x = rnd.nextFloat(),
            drift = rnd.nextFloat() * 2f - 1f,
            rise = 0.6f + rnd.nextFloat() * 0.4f,
            size = 0.6f + rnd.nextFloat() * 0.8f,
            delay = rnd.nextFloat() * 0.35f,
            color = rnd.nextInt(4),
        )
    }
}

private fun drawParticles(
    scope: DrawScope,
    particles: List<Particle>,
    r: Float,
    colors: List<Color>,
    hearts: Boolean,
    scale: Float,
) {
    // Full rise height is 150dp and base particle radius 7dp, both multiplied by scale.
    val riseMax = with(scope) { 150.dp.toPx() } * scale
    val base = with(scope) { 7.dp.toPx() } * scale
    particles.forEach { p ->
        val t = ((r - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
        // Particles whose delay has not yet passed are not drawn.
        if (t <= 0f) return@forEach
        // Particles start at 30% of the pill's height and move up by rise times riseMax; negative
        // y means above the pill.
        val y = scope.size.height * 0.30f - p.rise * riseMax * t
        // Sideways sway of up to 24dp times drift, following sin(6t).
        val x = scope.size.width * p.x + p.drift * with(scope) { 24.dp.toPx() } * sin(6f * t)
        // Opacity falls linearly from 1 to 0 as t goes from 0 to 1.
        val alpha = (1f - t).coerceIn(0f, 1f)
        val c = colors[p.color].copy(alpha = alpha)
        val s = base * p.size
        if (hearts) {
            // Hearts are drawn 1.3 times the circle radius.
            scope.drawHeart(Offset(x, y), s * 1.3f, c)
        } else {
            scope.drawCircle(color = c, radius = s, center = Offset(x, y))
        }
    }
}

/** Heart drawn with cubic curves. */
private fun DrawScope.drawHeart(center: Offset, r: Float, color: Color) {
    val p = Path()
    // The path starts at the bottom tip, one r below the centre.
    p.moveTo(center.x, center.y + r)
    // Left lobe: from the tip out to 1.6r left, then up to the notch at 0.4r above the centre.
    p.cubicTo(
        center.x - r * 1.6f, center.y,
        center.x - r, center.y - r * 1.2f,
        center.x, center.y - r * 0.4f
    )
    // Right lobe mirrors the left one back down to the tip.
    p.cubicTo(
        center.x + r, center.y - r * 1.2f,
        center.x + r * 1.6f, center.y,
        center.x, center.y + r
    )
    p.close()
    drawPath(p, color)
}

// ─── QR card ──────────────────────────────────────────────────────────────────

@Composable
fun RemoteQrCard(
    joinUrl: String,
    room: String,
    phoneCount: Int,
    modifier: Modifier = Modifier,
    size: Dp = Dp.Unspecified,
    withTestTag: Boolean = true
) {
    val k = LocalKtvDimens.current
    val skin = LocalKtvSkin.current
    // Default QR size is 1.6 row heights when the caller passes Dp.Unspecified.
    val actualSize = if (size != Dp.Unspecified) size else k.rowHeight * 1.6f
    val shape = RoundedCornerShape(k.corner)
    // The tag is optional so that measuring copies composed by QrPlacer do not duplicate it.
    val base =
        modifier
            .background(skin.palette.base.copy(alpha = 0.92f), shape)
            .border(1.dp, skin.palette.list.accent.copy(alpha = 0.7f), shape)
            .padding(k.gap)
            .then(if (withTestTag) Modifier.testTag(REMOTE_QR_TAG) else Modifier)
    Column(
        modifier = base,
        verticalArrangement = Arrangement.spacedBy(k.gap * 0.5f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.remote_qr_title),
            color = skin.palette.cardText,
            maxLines = 1,
            style = TextStyle(fontSize = k.secondary * 0.9f, fontWeight = FontWeight.Bold)
        )
        QrCode(joinUrl, Modifier.size(actualSize))
        // The room label uses subtext colour; the room value itself is larger, white, black weight
        // and letter-spaced.
        Text(
            buildAnnotatedString {
                append(stringResource(R.string.remote_room))
                append(" ")
                withStyle(
                    SpanStyle(fontSize = k.title * 1.1f, color = Color.White,
                        fontWeight = FontWeight.Black, letterSpacing = k.title * 0.12f)
                ) { append(room) }
            },
            color = skin.palette.list.subtext,
            maxLines = 1,
            style = TextStyle(fontSize = k.secondary * 0.85f)
        )
        // With no phones, a separate no-phones string replaces the formatted count.
        Text(
            if (phoneCount > 0) stringResource(R.string.remote_phone_count, phoneCount)
            else stringResource(R.string.remote_no_phones),
            color = skin.palette.list.subtext,
            maxLines = 1,
            style = TextStyle(fontSize = k.secondary * 0.75f)
        )
    }
}

@Composable
fun RemoteQrBadge(
    joinUrl: String,
    room: String,
    modifier: Modifier = Modifier,
    withTestTag: Boolean = true,
) {
    val d = LocalKtvDimens.current
    val p = LocalKtvSkin.current.palette
    val shape = RoundedCornerShape(d.corner * 0.75f)
    // withTestTag 為 false 時由外層自行套 testTag("remote-qr")，避免重複 tag。
    Column(
        modifier = modifier
            .background(p.base.copy(alpha = 0.9f), shape)
            .border(1.dp, p.list.accent.copy(alpha = 0.7f), shape)
            .padding(5.dp)
            .then(if (withTestTag) Modifier.testTag(REMOTE_QR_TAG) else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        QrCode(
            text = joinUrl,
            modifier = Modifier.size((d.rowHeight * 1.3f).coerceIn(88.dp, 110.dp)),
        )
        Text(
            text = buildAnnotatedString {
                append(stringResource(R.string.remote_room))
                append(" ")
                withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Black, letterSpacing = d.secondary * 0.1f)) {
                    append(room)
                }
            },
            style = TextStyle(fontSize = d.secondary * 0.85f),
            color = p.list.subtext,
            maxLines = 1,
        )
    }
}

@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Encoding runs once per distinct text, not on every draw.
    val matrix = remember(text) { encodeQr(text) }
    Canvas(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(6.dp))
            .padding(6.dp),
    ) {
        // A blank text or a failed encoding leaves an empty white box.
        val m = matrix ?: return@Canvas
        val n = m.width
        // Modules are square, sized from the shorter side; on a non-square canvas the leftover
        // space is at the right or bottom.
        val cell = size.minDimension / n
        for (y in 0 until n) for (x in 0 until n) {
            if (m[x, y]) {
                // Each rectangle is half a pixel larger than its cell, so fractional cell sizes do
                // not leave seams between adjacent dark modules.
                drawRect(
                    color = QR_DARK,
                    topLeft = Offset(x * cell, y * cell),
                    size = Size(cell + 0.5f, cell + 0.5f),
                )
            }
        }
    }
}

fun encodeQr(text: String): BitMatrix? {
    // Blank input returns null without calling ZXing.
    if (text.isBlank()) return null
    return try {
        // Requesting width and height 0 makes QRCodeWriter return its minimal matrix, one cell per
        // module. MARGIN 0 drops the quiet zone, which the white padding in QrCode provides
        // instead.
        QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
    } catch (_: Throwable) {
        // Any failure during encoding, such as text too long for the code, yields null.
        null
    }
}

/** 手機以 hex 字串（"#RRGGBB"）帶顏色；解析失敗 / 太暗就地 fallback。 */
fun phoneColor(phone: RemotePhone, fallback: Color): Color {
    // Only six-digit hex is accepted. Example: "#FF8800" becomes 0xFFFF8800, since the or() forces
    // full opacity.
    val hex = phone.color.trim().removePrefix("#")
    if (hex.length != 6) return fallback
    val argb = hex.toLongOrNull(16)?.or(0xFF000000L) ?: return fallback
    val c = Color(argb)
    // Colours whose channel sum is below 0.45 are treated as too dark. Example: "#202020" sums to
    // about 0.38, so the fallback is returned.
    return if (c.red + c.green + c.blue < 0.45f) fallback else c
}

