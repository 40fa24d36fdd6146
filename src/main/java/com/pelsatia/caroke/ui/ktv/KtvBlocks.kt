/*
 * Provides the Compose building blocks for the KTV screens: a solid-colour block that reacts to
 * focus, a button built on it, and text styles sized from the current dimens. KtvBlock picks its
 * fill from the tone and skin palette and centres its content, dimming it when disabled. When
 * clickable, it tracks focus through its own interaction source so it can swap its colour and
 * border. KtvButton wraps KtvBlock, chooses text and icon colours by tone, and lays out the icon
 * and label as a column or a row. The style functions read LocalKtvDimens, so they can only be
 * called during composition.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 色塊：實心底色（非透明容器）；onClick 為 null 時不可點擊 */
@Composable
fun KtvBlock(
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    tone: BlockTone = BlockTone.NORMAL,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val d = LocalKtvDimens.current
    val cs = MaterialTheme.colorScheme
    val skin = LocalKtvSkin.current
    val shape = RoundedCornerShape(d.corner)
    // NORMAL, SELECTED and SINGING take their fill from the skin palette, while MARKED uses the
    // fixed KtvColors.marked, so a marked block looks the same under every skin.
    val container =
        when (tone) {
            BlockTone.NORMAL -> skin.palette.block
            BlockTone.SELECTED -> skin.palette.selected
            BlockTone.MARKED -> KtvColors.marked
            BlockTone.SINGING -> skin.palette.list.singingBg
        }
    // Both Surface branches share this body; the alpha dims the whole content when disabled
    // without changing its size or position.
    val body: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize().alpha(if (enabled) 1f else KtvColors.dim),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
    // Only the NORMAL tone gets a thin edge; the coloured tones show no border unless focused.
    val baseBorder = if (tone == BlockTone.NORMAL) BorderStroke(1.dp, skin.palette.blockEdge) else null

    // This Surface overload takes no onClick and no interaction source, so the block shows no
    // focus colour or focus border.
    if (onClick == null) {
        Surface(
            modifier = modifier,
            shape = shape,
            color = container,
            contentColor = cs.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = baseBorder,
        ) {
            body()
        }
        return
    }
    // The interaction source is remembered so it is not replaced on recomposition; passing it to
    // Surface lets focused follow this block's own focus state.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Surface(
        // 停用時仍可取得焦點，只是不觸發 onClick
        onClick = remember(enabled, onClick) { { if (enabled) onClick() } },
        modifier = modifier,
        shape = shape,
        color = if (focused) skin.palette.focus else container,
        contentColor = cs.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (focused) BorderStroke(d.focusBorder, skin.palette.focusEdge) else baseBorder,
        interactionSource = interaction,
    ) {
        body()
    }
}

@Composable
fun KtvButton(
    text: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    vertical: Boolean = false,
    enabled: Boolean = true,
    tone: BlockTone = BlockTone.NORMAL,
    // 水平內距，預設 12
    horizontalPadding: Dp = 12.dp,
) {
    val d = LocalKtvDimens.current
    KtvBlock(onClick = onClick, modifier = modifier, tone = tone, enabled = enabled) {
        val skin = LocalKtvSkin.current
        // 選取態改用 selectedContent 作為內容色
        val fg =
            if (tone ==
                BlockTone.SELECTED
            ) {
                skin.palette.selectedContent
            } else {
                // Inside KtvBlock this is the onSurface colour that its Surface supplies as
                // contentColor.
                LocalContentColor.current
            }
        // NORMAL icons use the skin's icon colour, and other tones tint the icon like the text so
        // that it stays readable on the coloured fill.
        val iconTint = if (tone == BlockTone.NORMAL) skin.palette.icon else fg
        // Text has no explicit colour, so it picks up fg from this provider.
        CompositionLocalProvider(LocalContentColor provides fg) {
            if (vertical) {
                Column(
                    modifier = Modifier.padding(horizontal = horizontalPadding),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (icon != null) {
                        Icon(imageVector = icon, contentDescription = null, tint = iconTint)
                    }
                    // The label is limited to one line, so long text is cut off instead of making
                    // the block taller.
                    Text(text = text, fontSize = d.button, maxLines = 1)
                }
            } else {
                Row(
                    modifier = Modifier.padding(horizontal = horizontalPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (icon != null) {
                        Icon(imageVector = icon, contentDescription = null, tint = iconTint)
                    }
                    Text(text = text, fontSize = d.button, maxLines = 1)
                }
            }
        }
    }
}

@Composable
fun titleStyle(): TextStyle {
    val d = LocalKtvDimens.current
    // The line height is 1.25 times the font size; for example, a 20.sp title gets a 25.sp line.
    return TextStyle(fontSize = d.title, fontWeight = FontWeight.Bold, lineHeight = d.title * 1.25f)
}

@Composable
fun secondaryStyle(): TextStyle {
    val d = LocalKtvDimens.current
    return TextStyle(fontSize = d.secondary, lineHeight = d.secondary * 1.25f)
}

@Composable
fun buttonStyle(): TextStyle {
    val d = LocalKtvDimens.current
    return TextStyle(fontSize = d.button, fontWeight = FontWeight.Medium, lineHeight = d.button * 1.25f)
}

/** Fixed text styles for places outside a [LocalKtvDimens] scope (settings text fields). */
object KtvTextStyles {
    /** List-row text: the secondary size of the car and handheld layouts. */
    val list = TextStyle(fontSize = 18.sp, lineHeight = 18.sp * 1.25f)
}
