/*
 * Two compact controls styled from the current KTV skin palette: a pill chip and a segmented
 * control. Each tappable surface owns a MutableInteractionSource whose collected focus state
 * overrides its fill, border and text colour, so focus styling always wins over selection styling.
 * Neither control stores selection; callers pass it in and receive taps through onClick or
 * onSelect. Both share the ChipText style, and the segments switch the chosen label to Black
 * weight.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin

/** 空間筆記風的小元件（手機視覺基底）與 chip / 選單原語。 */

private val ChipText = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)

/**
 * 小型 pill 按鈕 —— 未選格線膠囊／選中主題色填滿。
 *
 * 可聚焦：聚焦時改用焦點色填滿與較粗的焦點邊框。
 */
@Composable
fun PhoneChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalKtvSkin.current.palette
    // remember keeps one interaction source across recompositions, so the focus state collected
    // below keeps tracking the same Surface.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Styling goes by priority focused, then selected, then idle: a selected chip that gains focus
    // fills with p.focus and gets the 3dp focusEdge border.
    Surface(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = RoundedCornerShape(50),
        color = if (focused) p.focus else if (selected) p.selected else p.block,
        border = if (focused) BorderStroke(3.dp, p.focusEdge) else if (selected) BorderStroke(1.5.dp, p.selectedContent.copy(alpha = 0.7f)) else BorderStroke(1.dp, p.blockEdge),
        interactionSource = source,
    ) {
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (selected) {
                // The empty 8dp Box draws only its gradient circle, as a marker that appears just
                // for selected chips.
                Box(Modifier.size(8.dp).drawBehind { drawCircle(brush = Brush.linearGradient(p.list.gradient)) })
            }
            // selectedContent is used only when selected and not focused; a focused chip sits on
            // p.focus, so it falls back to cardText.
            Text(text, color = if (selected && !focused) p.selectedContent else p.cardText, softWrap = false, maxLines = 1, style = ChipText)
        }
    }
}

/** iOS 分段控制 —— 膠囊軌道內選中段換成主題漸層小膠囊。 */
@Composable
fun PhoneSegments(labels: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val p = LocalKtvSkin.current.palette
    val list = p.list
    Row(
        modifier = modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(percent = 50)).drawBehind {
            // The track is painted behind the row, with a corner radius of half the height for
            // pill ends; the later padding(4.dp) insets the segments inside it.
            drawRoundRect(color = p.block, cornerRadius = CornerRadius(size.height / 2))
            drawRoundRect(color = p.blockEdge, cornerRadius = CornerRadius(size.height / 2), style = Stroke(width = 1.dp.toPx()))
        }.padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is matched by index, so a selected value outside labels' indices highlights no
        // segment.
        labels.forEachIndexed { i, label ->
            val on = i == selected
            val source = remember { MutableInteractionSource() }
            val focused by source.collectIsFocusedAsState()
            // weight(1f) splits the inner width evenly: with three labels, each gets a third of
            // what remains after the two 2dp gaps.
            Surface(
                onClick = { onSelect(i) }, modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = RoundedCornerShape(percent = 50),
                color = if (focused) p.focus else Color.Transparent,
                border = if (focused) BorderStroke(2.dp, p.focusEdge) else null,
                interactionSource = source,
            ) {
                Box(Modifier.fillMaxHeight().drawBehind {
                    // The gradient pill is drawn only for the selected, unfocused segment; when
                    // focused, the Surface's focus fill and 2dp border show instead.
                    if (on && !focused) drawRoundRect(brush = Brush.horizontalGradient(list.gradient), cornerRadius = CornerRadius(size.height / 2))
                }, contentAlignment = Alignment.Center) {
                    // Unselected labels use cardText at 78% alpha. The selected label uses
                    // onAccent over the gradient, or full-alpha cardText when focused.
                    Text(label, color = if (on && !focused) list.onAccent else p.cardText.copy(alpha = if (on) 1f else 0.78f), textAlign = TextAlign.Center, softWrap = false, maxLines = 1, style = ChipText.copy(fontWeight = if (on) FontWeight.Black else FontWeight.Medium))
                }
            }
        }
    }
}
