package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.remote.QrPlacement
import com.pelsatia.caroke.remote.RemoteStatus
import com.pelsatia.caroke.remote.RemoteUiState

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
    val prefs by remote.prefs.collectAsState()
    val status by remote.status.collectAsState()
    val phones by remote.phones.collectAsState()
    val marquee by remote.marquee.collectAsState()
    val fx by remote.fx.collectAsState()
    val dimens = LocalKtvDimens.current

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
            // The clip sits on the outer box, so the QR panel is clipped to the rounded corners
            // too.
            modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(dimens.corner))
        } else {
            modifier.fillMaxSize()
        }

    // LocalCompact is a static local, so a change in compact recomposes the whole subtree below.
    CompositionLocalProvider(LocalCompact provides compact) {
        Box(finalModifier) {
            // Only the marquee and effects sit inside the inset padding; the QR placer is a
            // sibling, so it pads itself through videoPadding and isEdgeToEdge.
            Box(baseModifier) {
                // 跑馬燈在最上方
                marquee?.let { item ->
                    key(item.id) {
                        MarqueeView(item = item, onFinished = { remote.marqueeDone(item.id) })
                    }
                }

                // 音效動畫固定在左下角，往上讓出 bottomInset
                if (fx.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(bottom = bottomInset)
                            .testTag("remote-fx"),
                        verticalArrangement = Arrangement.spacedBy(dimens.gap * 0.5f),
                    ) {
                        fx.forEach { burst ->
                            key(burst.id) {
                                FxBurstView(burst = burst, onFinished = { remote.fxDone(burst.id) })
                            }
                        }
                    }
                }
            }

            // The cast yields null for any status other than Connected, which hides the QR.
            val connected = status as? RemoteStatus.Connected
            // QR 僅在已連線、遙控啟用且擺放位置為 HOME 時顯示
            if (showQr && connected != null && prefs.enabled && prefs.qrPlacement == QrPlacement.HOME) {
                // Matches the inner padding: 8.dp in compact mode, the horizontal screen padding
                // otherwise.
                val padding = if (compact) 8.dp else dimens.screenPaddingH

                QrPlacer(
                    videoAspect = videoAspect,
                    videoPadding = padding,
                    isEdgeToEdge = !compact,
                    bottomInset = bottomInset,
                    leading = {
                        QrLeadingContent(
                            compact = compact,
                            connected = connected,
                            phones = phones,
                        )
                    },
                    trailing = { QrTrailingContent(connected = connected) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

// compact 模式旗標，預設 false
private val LocalCompact: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
