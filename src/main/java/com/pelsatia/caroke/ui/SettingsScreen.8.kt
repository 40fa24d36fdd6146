package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.player.PlayerSettings
import com.pelsatia.caroke.player.VideoDelay
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import kotlin.math.roundToLong

/**
 * A zero-width stroke lets border() take a stroke whether or not the slider has focus.
 */
private val NoBorder = BorderStroke(0.dp, Color.Transparent)

/**
 * Audio/video sync section: delay readout, step buttons and slider.
 */
@Composable
private fun AvSyncSection() {
    val context = LocalContext.current
    // Remembered so the settings object is built once, not on each recomposition. The delay is
    // read from it only once, as the starting state.
    val settings = remember { PlayerSettings(context) }
    var delayMs by remember { mutableLongStateOf(settings.videoDelayMs) }
    var sliderFocused by remember { mutableStateOf(false) }
    val palette = LocalKtvSkin.current.palette
    val dimens = LocalKtvDimens.current

    // Clamps the new delay, then persists it.
    fun update(value: Long) {
        // Clamped before both assignments, so the readout and the stored value are always the same
        // number.
        delayMs = VideoDelay.clampMs(value)
        settings.videoDelayMs = delayMs
    }

    SettingsCard(
        stringResource(R.string.settings_av_sync),
        stringResource(R.string.settings_av_sync_hint),
    ) {
        Text(
            stringResource(R.string.av_sync_value, delayMs.toInt()),
            color = palette.list.accentHi,
            style = settingsTitleStyle(),
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dimens.gap * 0.6f),
        ) {
            // Steps by 50 ms, the same spacing as the slider stops.
            KtvButton(
                stringResource(R.string.av_sync_less),
                null,
                { update(delayMs - 50L) },
                Modifier.width(dimens.key * 2.2f).height(settingsTileHeight()),
            )
            // The range 0..1500 with 29 steps gives 31 stops, 50 ms apart (0, 50, …, 1500). A
            // dragged value is rounded to the nearest 50 before update: 1237 becomes 24.74, rounds
            // to 25, and gives 1250.
            Slider(
                value = delayMs.toFloat(),
                onValueChange = { update((it / 50L).roundToLong() * 50L) },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { sliderFocused = it.isFocused }
                    .border(
                        if (sliderFocused) BorderStroke(3.dp, palette.focusEdge) else NoBorder,
                        RoundedCornerShape(12.dp),
                    )
                    // D-pad left/right steps the delay while the slider has focus.
                    .onPreviewKeyEvent { ev ->
                        if (ev.type == KeyEventType.KeyDown) {
                            // Returning true consumes the key, so left/right change the delay
                            // instead of moving focus off the slider or reaching the slider's own
                            // key handling. Other keys and every key-up return false and pass
                            // through.
                            when (ev.key) {
                                Key.DirectionLeft -> {
                                    update(delayMs - 50L)
                                    true
                                }
                                Key.DirectionRight -> {
                                    update(delayMs + 50L)
                                    true
                                }
                                else -> false
                            }
                        } else false
                    }
                    .padding(horizontal = 8.dp),
                valueRange = 0f..1500f,
                steps = 29,
                colors = SliderDefaults.colors(
                    thumbColor = palette.list.accentHi,
                    activeTrackColor = palette.list.accent,
                    activeTickColor = Color.Transparent,
                    inactiveTrackColor = palette.list.subtext.copy(alpha = 0.3f),
                    inactiveTickColor = Color.Transparent,
                ),
            )
            KtvButton(
                stringResource(R.string.av_sync_more),
                null,
                { update(delayMs + 50L) },
                Modifier.width(dimens.key * 2.2f).height(settingsTileHeight()),
            )
        }
    }
}
