package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.CarokeApp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.ui.ktv.FitText
import com.pelsatia.caroke.ui.ktv.KtvIcons
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.update.UpdateState

@Composable
internal fun UpdateBanner(
    modifier: Modifier,
    compact: Boolean,
) {
    // This cast requires the application to be CarokeApp. Any other Application class throws here.
    val app = LocalContext.current.applicationContext as CarokeApp
    val updates = app.updates
    val updateState by updates.state.collectAsState()
    val skin = LocalKtvSkin.current
    val theme = skin.palette
    val extras = theme.list
    val dimens = LocalKtvDimens.current
    // This source is passed to the Surface below, so its focus state drives the container colour,
    // the border and the wash alpha.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Clicks are ignored while a check or download is running, so pressing again cannot start a
    // second check over a running one.
    val isChecking = updateState.let { it is UpdateState.Checking || it is UpdateState.Downloading }
    // This `when` is an expression, so it must cover every UpdateState. A new state will not
    // compile until it gets a string here.
    val statusText =
        when (val st = updateState) {
            UpdateState.Idle -> stringResource(R.string.update_idle_hint)
            UpdateState.Checking -> stringResource(R.string.update_checking)
            UpdateState.UpToDate -> stringResource(R.string.update_up_to_date)
            UpdateState.NotConfigured -> stringResource(R.string.update_not_configured)
            is UpdateState.Available -> stringResource(R.string.update_available, st.release.versionName)
            is UpdateState.Downloading ->
                stringResource(R.string.update_progress, st.percent, formatSpeed(st.bytesPerSec))
            is UpdateState.NeedsPermission -> stringResource(R.string.update_permission_title)
            is UpdateState.Installing -> stringResource(R.string.update_installing, st.release.versionName)
            is UpdateState.Failed -> stringResource(R.string.update_failed_reason, st.message)
        }
    // The download percent becomes a 0–1 fraction, so 45 gives 0.45. Every other state gives null,
    // which hides the progress underline.
    val progress = (updateState as? UpdateState.Downloading)?.percent?.let { it / 100f }
    val shape = RoundedCornerShape(dimens.corner)
    val containerColor = if (isFocused) theme.focus else theme.block
    val border =
        if (isFocused) {
            // Focus is drawn at least 3dp wide even if the skin's focus border is thinner, so the
            // focused banner stays visible.
            BorderStroke(dimens.focusBorder.coerceAtLeast(3.dp), theme.focusEdge)
        } else {
            BorderStroke(1.dp, extras.accent.copy(alpha = 0.45f))
        }
    val barHeight = dimens.barHeight
    Surface(
        onClick = { if (!isChecking) updates.check() },
        modifier = modifier.testTag("settings:update"),
        shape = shape,
        color = containerColor,
        border = border,
        interactionSource = interactionSource,
    ) {
        Box(
            // Light wash + optional progress underline.
            modifier =
                Modifier.fillMaxSize().drawBehind {
                    // When unfocused, the wash fades by 0.10 per gradient stop: three colours give
                    // alphas 0.30, 0.20 and 0.10, then a transparent stop. When focused, every
                    // stop uses 0.18.
                    drawRect(
                        brush =
                            Brush.horizontalGradient(extras.gradient.mapIndexed { i, c ->
                                c.copy(alpha = if (isFocused) 0.18f else 0.30f - i * 0.10f)
                            } + Color.Transparent),
                    )
                    progress?.let {
                        // The underline is 4dp tall along the bottom edge, and its width follows
                        // the fraction: 0.5 on a 400px banner gives 200px.
                        val h = 4.dp.toPx()
                        drawRect(
                            brush = Brush.horizontalGradient(extras.gradient),
                            topLeft = Offset(0f, size.height - h),
                            size = Size(width = size.width * it, height = h),
                        )
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = dimens.gap * 0.75f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(dimens.gap * 0.75f),
            ) {
                // Round icon pill sized from the bar height.
                val pill = barHeight * 0.62f
                // The icon is 0.58 of the pill, so a 64dp bar gives a pill of about 39.7dp and a
                // glyph of about 23dp.
                Box(
                    modifier = Modifier.size(pill).drawBehind { drawCircle(brush = Brush.linearGradient(extras.gradient)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        KtvIcons.systemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(pill * 0.58f),
                        tint = Color.White,
                    )
                }
                // Weight 1 gives the text column whatever width is left, so the check pill keeps
                // its natural size at the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Version number is visible even at idle, so the user can see what they're
                    // running without pressing anything.
                    FitText(
                        text = stringResource(R.string.about_version, "0.3.628+f5c4a38"),
                        style = settingsTitleStyle(),
                        color = theme.cardText,
                    )
                    // The status wraps to 2 lines (1 when compact) and shrinks to fit.
                    FitText(
                        text = statusText,
                        style = settingsHintStyle(),
                        color = if (updateState is UpdateState.Failed) Color(0xFFFF8A80) else extras.subtext,
                        maxLines = if (compact) 1 else 2,
                        minScale = 0.7f,
                    )
                }
                // 檢查 — the action button as a compact themed pill; the refresh glyph is shown
                // only when not compact.
                // Text on the accent pill: onAccent if the accent is light, otherwise white.
                val pillText = if (extras.accent.luminance() > 0.4f) extras.onAccent else Color.White
                // A corner radius of half the height rounds both ends fully, whatever the label
                // width.
                Row(
                    modifier = Modifier.drawBehind { drawRoundRect(color = extras.accent, cornerRadius = CornerRadius(size.height / 2)) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (!compact) {
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(dimens.icon * 0.7f),
                            tint = pillText,
                        )
                    }
                    // The label never wraps. Only the weighted text column gives up width when
                    // space is tight.
                    Text(
                        text = stringResource(R.string.update_check),
                        color = pillText,
                        softWrap = false,
                        maxLines = 1,
                        style = settingsLabelStyle().copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
    }
}
