/*
 * Draws a settings card header: a row pairing a thin gradient bar with the title, and an optional
 * hint line below. All colors come from the given palette, and the bar's height follows the title
 * style's font size.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.ui.ktv.KtvPalette

/**
 * settings 卡片 header：
 * 漸層直條（高度取標題字級）+ settingsTitleStyle 標題 + optional hint。
 */
@Composable
internal fun SettingsCardHeader(
    title: String,
    hint: String?,
    modifier: Modifier,
    palette: KtvPalette,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The bar's height reuses the title font size's number as dp, so a 16.sp title gives a
            // 16dp bar; the corner radius of half the drawn width rounds both ends fully.
            Spacer(
                modifier = Modifier
                    .size(width = 5.dp, height = settingsTitleStyle().fontSize.value.dp)
                    .drawBehind {
                        drawRoundRect(
                            brush = Brush.verticalGradient(palette.list.gradient),
                            cornerRadius = CornerRadius(size.width / 2),
                        )
                    },
            )
            Text(title, style = settingsTitleStyle(), color = palette.cardText)
        }
        // A null hint emits no second Text, so the column's 4dp spacing is not added either.
        hint?.let {
            Text(it, style = settingsHintStyle(), color = palette.list.subtext)
        }
    }
}
