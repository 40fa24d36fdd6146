package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.pelsatia.caroke.R
import com.pelsatia.caroke.remote.FxBurst
import com.pelsatia.caroke.remote.MarqueeItem
import com.pelsatia.caroke.remote.RemotePhone
import com.pelsatia.caroke.remote.RemotePrefs
import com.pelsatia.caroke.remote.RemoteStatus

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
            .then(if (withTestTag) Modifier.testTag("remote-qr") else Modifier),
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
    // Re-encodes only when the text changes, not on every recomposition.
    val matrix = remember(text) { encodeQr(text) }
    Canvas(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(6.dp))
            .padding(6.dp),
    ) {
        // A null matrix (blank or unencodable text) leaves only the white background.
        val m = matrix ?: return@Canvas
        val n = m.width
        // Square cells from the shorter side: a 100px canvas with a 25-module code gives 4px
        // cells.
        val cell = size.minDimension / n
        for (y in 0 until n) for (x in 0 until n) {
            if (m[x, y]) {
                // Each cell is drawn half a pixel larger so fractional cell sizes overlap instead
                // of leaving hairline seams between dark modules.
                drawRect(
                    color = QR_DARK,
                    topLeft = Offset(x * cell, y * cell),
                    size = Size(cell + 0.5f, cell + 0.5f),
                )
            }
        }
    }
}

private val QR_DARK = Color(0xFF120C24)

fun encodeQr(text: String): BitMatrix? {
    if (text.isBlank()) return null
    return try {
        // Size 0 with margin 0 yields one bit per module; the white padding in QrCode supplies the
        // quiet zone.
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
        // Encoding errors, such as text too long for the code's capacity, end up as no code rather
        // than a crash.
        null
    }
}

/** 手機以 hex 字串（"#RRGGBB"）帶顏色；解析失敗 / 太暗就地 fallback。 */
fun phoneColor(phone: RemotePhone, fallback: Color): Color {
    val hex = phone.color.trim().removePrefix("#")
    // Only six hex digits are accepted; "#FFF" or "#AARRGGBB" fall back.
    if (hex.length != 6) return fallback
    // Forces full alpha: "#FF8800" becomes 0xFFFF8800.
    val argb = hex.toLongOrNull(16)?.or(0xFF000000L) ?: return fallback
    val c = Color(argb)
    // Channels range 0..1, so "#202020" sums to about 0.38 and falls back.
    return if (c.red + c.green + c.blue < 0.45f) fallback else c
}

private fun remotePrefs(s: State<RemotePrefs>) = s.value
private fun remoteStatus(s: State<RemoteStatus>) = s.value

private fun remotePhones(s: State<List<RemotePhone>>) = s.value

private fun marqueeItem(s: State<MarqueeItem>) = s.value

private fun fxBursts(s: State<List<FxBurst>>) = s.value

private fun fullscreenQrPhones(
    phones: State<List<RemotePhone>>,
) = phones.value
