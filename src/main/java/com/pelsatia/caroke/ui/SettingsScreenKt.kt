package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.ui.ktv.FitText
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.buttonStyle

/**
 * A tappable settings category tab. Gaining focus selects it, so focus and selection move
 * together; the selected tab is marked by an accent-gradient underline painted via
 * [drawBehind].
 */
@Composable
private fun CategoryTab(
    category: SettingsCategory,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val palette = LocalKtvSkin.current.palette
    val dimens = LocalKtvDimens.current
    // The same source goes to the Surface, so focused tracks the Surface's own focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(dimens.corner)
    // Focus outranks selection here, so the focused tab always shows the focus background.
    val bg = when {
        focused -> palette.focus
        selected -> palette.selected
        else -> palette.block
    }
    val border = when {
        // The focus border is never thinner than 3.dp, even when dimens.focusBorder is smaller.
        focused -> BorderStroke(dimens.focusBorder.coerceAtLeast(3.dp), palette.focusEdge)
        selected -> BorderStroke(1.5.dp, palette.selectedContent.copy(alpha = 0.6f))
        else -> BorderStroke(1.dp, palette.blockEdge)
    }
    // The !selected guard keeps a tab that is already selected from calling onClick again each
    // time it regains focus; tapping still calls onClick every time.
    Surface(
        onClick = onClick,
        modifier = modifier.onFocusChanged { if (it.isFocused && !selected) onClick() },
        shape = shape,
        color = bg,
        border = border,
        interactionSource = interaction,
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
                .drawBehind {
                    if (selected) {
                        val h = 4.dp.toPx()
                        // The underline is 44% of the tab width and centered. For a 200px tab, w =
                        // 88px and it starts at x = 56px. It is 4.dp tall, sits 2.dp above the
                        // bottom edge, and its h/2 corner radius gives it round ends.
                        val w = size.width * 0.44f
                        drawRoundRect(
                            brush = Brush.horizontalGradient(palette.list.gradient),
                            topLeft = Offset((size.width - w) / 2f, size.height - h - 2.dp.toPx()),
                            size = Size(w, h),
                            cornerRadius = CornerRadius(h / 2f),
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Text color puts selection before focus, the reverse of the background order, so a
            // selected tab keeps its selected text color while focused.
            val content = when {
                selected -> palette.selectedContent
                focused -> palette.cardText
                else -> palette.cardSubtext
            }
            Column(
                modifier = androidx.compose.ui.Modifier.padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Idle tabs use the palette icon tint. Otherwise the icon matches the label color.
                Icon(
                    category.icon,
                    contentDescription = null,
                    tint = if (!selected && !focused) palette.icon else content,
                    modifier = Modifier.size(dimens.icon * 0.85f),
                )
                // The label uses 85% of the button font size and line height; for example, 20.sp
                // becomes 17.sp.
                val baseStyle = buttonStyle()
                com.pelsatia.caroke.ui.ktv.FitText(
                    text = stringResource(category.label),
                    style = baseStyle.copy(
                        fontSize = baseStyle.fontSize * 0.85f,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        lineHeight = baseStyle.lineHeight * 0.85f,
                    ),
                    color = content,
                )
            }
        }
    }
}
