/*
 * Shared building blocks for the settings screens: a titled card, a focus-aware tile, a
 * single-choice option grid, a switch tile, a one-line status text and a thin progress bar. Each
 * reads colors from the skin palette and sizes from the dimension set at composition time, so a
 * change of skin restyles them all. SettingsTile is the base that OptionTile and ToggleTile draw
 * inside, passing its focus state down so that their marks and text can change color. None of
 * these parts holds the chosen value; callers pass in the selection or checked state and update it
 * from the callbacks.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.FitText
import com.pelsatia.caroke.ui.ktv.buttonStyle
import com.pelsatia.caroke.ui.ktv.secondaryStyle

/**
 * 設定頁的共用零件：卡片、方格、選項格、開關、單行文字與進度條。
 *
 * 顏色取自 LocalKtvSkin 的 palette，字級由 buttonStyle／secondaryStyle 縮放而來：
 * 分類標題用按鈕尺寸＋粗體，一般標籤與提示則小一號。尺寸取自 LocalKtvDimens。
 */

/** 設定方格的最小高度：分頁列高度的 0.85 倍。 */
@Composable
fun settingsTileHeight(): Dp = LocalKtvDimens.current.barHeight * 0.85f

/**
 * 設定內的字級：標題用按鈕尺寸粗體；一般標籤為次要字級的 0.85 倍，提示則再小一些。
 */
@Composable fun settingsTitleStyle(): TextStyle = buttonStyle().copy(fontWeight = FontWeight.Bold)
/**
 * The label style scales both font size and line height by 0.85, so a 20sp secondary size becomes
 * 17sp.
 */
@Composable fun settingsLabelStyle(): TextStyle = secondaryStyle().let { it.copy(fontSize = it.fontSize * 0.85f, lineHeight = it.lineHeight * 0.85f) }
/**
 * The hint line height shrinks less than its font (0.75 against 0.7), which leaves slightly looser
 * leading than the label style.
 */
@Composable fun settingsHintStyle(): TextStyle = secondaryStyle().let { it.copy(fontSize = it.fontSize * 0.7f, lineHeight = it.lineHeight * 0.75f) }

/**
 * 統一卡片樣式：標題用按鈕尺寸粗體，可加一行提示，下方放內容。
 */
@Composable
fun SettingsCard(
    title: String,
    hint: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalKtvSkin.current.palette
    val dims = LocalKtvDimens.current
    // For example, a gap of 16dp gives 12dp here. That becomes 15dp of horizontal padding, 12dp of
    // vertical padding and 12dp between rows.
    val gap = dims.gap * 0.75f   // 區塊內距
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(dims.corner),
        color = palette.block,
        contentColor = palette.cardText,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, palette.blockEdge),
    ) {
        BoxWithConstraints(modifier = Modifier.padding(horizontal = gap * 1.25f, vertical = gap)) {
            // The header and every child emitted by content sit in this one Column, so the same
            // gap separates them all.
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // Title with its gradient bar, and the optional hint line.
                SettingsCardHeader(title, hint, Modifier, palette)
                // Content runs with this Column as its receiver, so anything it emits stacks under
                // the header.
                content()
            }
        }
    }
}

/**
 * 方形設定格：聚焦或選取時改變底色與框線，內容會拿到目前是否聚焦；
 * [enabled] 為 false 時點擊不做事。
 */
@Composable
fun SettingsTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    content: @Composable (focused: Boolean) -> Unit,
) {
    val palette = LocalKtvSkin.current.palette
    val dims = LocalKtvDimens.current
    // The source is remembered so focus state survives recomposition. Passing it to the Surface is
    // what feeds focus events into collectIsFocusedAsState.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(dims.corner * 0.75f)
    // Focus is checked first, so a tile that is both focused and selected shows the focus color,
    // not the selected one.
    val bg = when {
        focused  -> palette.focus
        selected -> palette.selected
        else     -> palette.block
    }
    val fg = palette.cardText
    val border = when {
        // The focus border is never thinner than 3dp: a focusBorder of 2dp still draws at 3dp.
        focused  -> BorderStroke(dims.focusBorder.coerceAtLeast(3.dp), palette.focusEdge)
        selected -> BorderStroke(1.5.dp, palette.selectedContent.copy(alpha = 0.7f))
        else     -> BorderStroke(1.dp, palette.blockEdge)
    }
    // Enabled is not passed to the Surface, so a disabled tile can still take focus and show focus
    // styling. Only the callback is skipped.
    Surface(
        onClick = { if (enabled) onClick() },
        modifier = modifier.heightIn(min = settingsTileHeight()),
        shape = shape,
        color = bg,
        contentColor = fg,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = border,
        interactionSource = interaction,
    ) {
        // Children receive the live focus flag so they can switch their colors against the focus
        // background.
        content(focused)
    }
}

/**
 * 單選選項格：依可用寬度與 [minWidth] 決定每列欄數；選中項若有對應說明，顯示在格子下方。
 */
@Composable
fun OptionGrid(
    labels: List<String>,
    selected: Int,
    minWidth: Dp = 150.dp * (LocalKtvDimens.current.title.value / 26f),
    details: List<String> = emptyList(),
    onSelect: (Int) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = LocalKtvDimens.current.gap * 0.6f
        // Gap is added to both sides because n tiles need only n-1 gaps. With maxWidth 700dp,
        // minWidth 150dp and gap 10dp, 710/160 = 4.43 gives 4 columns; with 3 labels the count is
        // clamped to 3. An empty list still yields 1 column, and no rows are drawn.
        val cols = (((maxWidth + gap) / (minWidth + gap)).toInt()).coerceIn(1, labels.size.coerceAtLeast(1))
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            // Indices are split into rows of cols, so each tile still knows its position in labels
            // for onSelect.
            labels.indices.chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEach { idx ->
                        OptionTile(labels[idx], idx == selected, { onSelect(idx) }, Modifier.weight(1f))
                    }
                    // A short last row is padded with weighted spacers so its tiles keep the width
                    // of the full rows. With 5 labels in 4 columns, the last row holds 1 tile and
                    // 3 spacers.
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // getOrNull means a selected index of -1, or a details list shorter than labels,
            // simply shows no description.
            val desc = details.getOrNull(selected)
            if (desc != null) {
                val palette = LocalKtvSkin.current.palette
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A 6dp dot in the selected-content color acts as the bullet before the
                    // description.
                    Spacer(Modifier.size(6.dp).drawBehind { drawCircle(color = palette.selectedContent) })
                    Text(desc, style = settingsHintStyle(), color = palette.list.subtext)
                }
            }
        }
    }
}

@Composable
private fun OptionTile(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val palette = LocalKtvSkin.current.palette
    SettingsTile(onClick = onClick, modifier = modifier, selected = selected) { focused ->
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val markColor = if (selected) palette.selectedContent else palette.list.subtext
            // When an unselected tile is focused, the mark switches to cardText so it stays
            // visible on the focus background.
            RadioMark(selected = selected, color = if (focused && !selected) palette.cardText else markColor)
            // Selected text uses the selected-content color only while unfocused. On focus it
            // returns to cardText, matching the mark.
            FitText(
                text = label,
                style = settingsLabelStyle().copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium),
                color = if (selected && !focused) palette.selectedContent else palette.cardText,
                minScale = 0.6f,
                maxLines = 1,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
}

@Composable
private fun RadioMark(selected: Boolean, color: Color) {
    // The label font's numeric size is used directly as dp, so a 16sp label gives a 17.6dp mark.
    val size = settingsLabelStyle().fontSize.value.dp * 1.1f
    Canvas(modifier = Modifier.size(size)) {
        val strokeWidth = 2.dp.toPx()
        val radius = this.size.minDimension / 2f
        // The 2dp stroke is centered on its path and reaches 1dp each side, so the 1dp inset keeps
        // the outer edge of the ring inside the canvas.
        drawCircle(color = color, radius = radius - 1.dp.toPx(), style = Stroke(width = strokeWidth))
        // The filled inner dot is half the canvas radius.
        if (selected) drawCircle(color = color, radius = radius * 0.5f)
    }
}

/**
 * 開關方格：左側標題與提示，右側自繪軌道與拇指；點一下切換，開啟時軌道改為漸層、拇指在右側。
 */
@Composable
fun ToggleTile(title: String, hint: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    val palette = LocalKtvSkin.current.palette
    // The tile keeps no state: it reports the flipped value, and the caller must pass the new
    // checked back for the switch to move.
    SettingsTile(onClick = { onChange(!checked) }, modifier = Modifier.fillMaxWidth()) { _ ->
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = title, style = settingsLabelStyle().copy(fontWeight = FontWeight.Medium), color = palette.cardText)
                if (hint != null) Text(text = hint, style = settingsHintStyle(), color = palette.list.subtext)
            }
            Spacer(Modifier.width(12.dp))
            // With a 16sp label, the track is 22.4dp tall and 40.32dp wide.
            val trackHeight = settingsLabelStyle().fontSize.value.dp * 1.4f
            Canvas(modifier = Modifier.size(width = trackHeight * 1.8f, height = trackHeight)) {
                // A corner radius of half the height turns both ends of the track into
                // semicircles.
                val radius = size.height / 2f
                if (checked) {
                    drawRoundRect(brush = Brush.horizontalGradient(palette.list.gradient), cornerRadius = CornerRadius(radius))
                } else {
                    drawRoundRect(color = palette.list.subtext.copy(alpha = 0.25f), cornerRadius = CornerRadius(radius))
                    drawRoundRect(color = palette.list.subtext, cornerRadius = CornerRadius(radius), style = Stroke(width = 1.5.dp.toPx()))
                }
                // The thumb is inset 3dp from the track edge. Its center is one radius from
                // whichever end is active: with a 22.4dp track (radius 11.2dp), the thumb radius
                // is 8.2dp and its center sits at x = 29.12dp when checked.
                val r = radius - 3.dp.toPx()
                drawCircle(color = if (checked) Color.White else palette.list.subtext, radius = r,
                    center = Offset(if (checked) size.width - radius else radius, radius))
            }
        }
    }
}

/** 設定卡內的單行文字；錯誤時以紅色顯示，強調時用一般標籤字級。 */
@Composable
fun SettingsLine(text: String, error: Boolean = false, emphasized: Boolean = false) {
    val palette = LocalKtvSkin.current.palette
    Text(
        text = text,
        style = if (emphasized) settingsLabelStyle() else settingsHintStyle(),
        color = when {
            // The error color is a fixed literal rather than a palette entry, and error takes
            // precedence over emphasized.
            error -> Color(0xFFFF8A80)
            emphasized -> palette.cardText
            else -> palette.list.subtext
        },
    )
}

/**
 * Draws a 4dp pill-shaped bar: a faint full-width track first, then a gradient fill on top whose
 * width follows progress.
 */
@Composable
fun SettingsProgress(progress: Float, modifier: Modifier = Modifier) {
    val palette = LocalKtvSkin.current.palette
    Spacer(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .drawBehind {
                // Half the height as corner radius rounds both ends of the track and the fill.
                val corner = CornerRadius(size.height / 2f)
                drawRoundRect(color = palette.list.subtext.copy(alpha = 0.25f), cornerRadius = corner)
                // Progress is clamped before use, so 1.5 draws a full bar and a negative value
                // draws a fill of zero width.
                drawRoundRect(
                    brush = Brush.horizontalGradient(palette.list.gradient),
                    size = Size(size.width * progress.coerceIn(0f, 1f), size.height),
                    cornerRadius = corner,
                )
            },
    )
}
