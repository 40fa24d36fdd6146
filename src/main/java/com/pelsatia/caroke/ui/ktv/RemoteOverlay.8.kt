package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R

/** Heart drawn with cubic curves. */
private fun DrawScope.drawHeart(center: Offset, r: Float, color: Color) {
    val p = Path()
    // The outline starts at the bottom tip, which sits below the center because y grows downward.
    // The left lobe bulges out to 1.6 r and the curve meets the top notch at center.y - 0.4 r.
    p.moveTo(center.x, center.y + r)
    p.cubicTo(
        center.x - r * 1.6f, center.y,
        center.x - r, center.y - r * 1.2f,
        center.x, center.y - r * 0.4f
    )
    // This mirrors the left curve about center.x and returns to the tip, so the shape stays
    // symmetric.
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
    // With no explicit size, the code is 1.6 row heights, so a rowHeight of 60.dp gives 96.dp.
    val actualSize = if (size != Dp.Unspecified) size else k.rowHeight * 1.6f
    val shape = RoundedCornerShape(k.corner)
    // The background and border come before the padding, so they fill the whole card and the
    // content sits k.gap inside the border.
    val base =
        modifier
            .background(skin.palette.base.copy(alpha = 0.92f), shape)
            .border(1.dp, skin.palette.list.accent.copy(alpha = 0.7f), shape)
            .padding(k.gap)
            .then(if (withTestTag) Modifier.testTag("remote-qr") else Modifier)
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
        // A count of zero or below shows the no-phones text instead of a count.
        Text(
            if (phoneCount > 0) stringResource(R.string.remote_phone_count, phoneCount)
            else stringResource(R.string.remote_no_phones),
            color = skin.palette.list.subtext,
            maxLines = 1,
            style = TextStyle(fontSize = k.secondary * 0.75f)
        )
    }
}
