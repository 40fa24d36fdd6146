/*
 * Renders the appearance settings: a tagline picker, and a splash-sound toggle with a preview
 * button. Each choice is written to a remembered BrandSettings and copied into local Compose
 * state, because the screen reads settings only once when that state is created and redraws only
 * through those copies.
 */
package com.pelsatia.caroke.brand

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelsatia.caroke.CarokeApp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.ui.OptionGrid
import com.pelsatia.caroke.ui.SettingsCard
import com.pelsatia.caroke.ui.ToggleTile
import com.pelsatia.caroke.ui.settingsTileHeight
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens

@Composable
fun AppearanceSection() {
    val context = LocalContext.current
    // Remember the instance across recompositions.
    val settings = remember { BrandSettings(context) }
    // Initial values come from settings once. Changes made to settings elsewhere appear only after
    // this composable leaves and re-enters composition.
    var tagline by remember { mutableStateOf(settings.tagline) }
    var sound by remember { mutableStateOf(settings.splashSound) }

    SettingsCard(stringResource(R.string.appearance_tagline)) {
        // Index 0 is null, which is the random choice, followed by entries in declaration order.
        // This keeps options[i] and labels[i] aligned, and a null tagline selects index 0.
        val options = listOf<Tagline?>(null) + Tagline.entries
        val labels = options.map {
            if (it == null) stringResource(R.string.appearance_tagline_random) else stringResource(it.text)
        }
        OptionGrid(
            labels = labels,
            selected = options.indexOf(tagline),
            // Scale the column width with the title text size.
            minWidth = 240.dp * (LocalKtvDimens.current.title.value / 26f),
            // Only the Random option (index 0) gets a description.
            details = listOf(stringResource(R.string.appearance_tagline_random_desc)),
            onSelect = { i ->
                settings.tagline = options[i]
                tagline = options[i]
            },
        )
    }

    SettingsCard(stringResource(R.string.settings_splash)) {
        ToggleTile(
            title = stringResource(R.string.appearance_sound),
            hint = stringResource(R.string.appearance_sound_hint),
            checked = sound,
            onChange = { v ->
                settings.splashSound = v
                sound = v
            },
        )
        KtvButton(
            stringResource(R.string.appearance_preview),
            Icons.Filled.PlayArrow,
            // Preview the splash through the app instance.
            onClick = { (context.applicationContext as CarokeApp).splash.preview() },
            modifier = Modifier.width(LocalKtvDimens.current.key * 5).height(settingsTileHeight()),
        )
    }
}
