package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.AppLanguage
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LocalKtvColors
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.SongListStyle

/**
 * Each picker calls its change callback only when a different option is tapped, so tapping the
 * current option does nothing.
 */
@Composable
private fun AppearanceCategory(
    layout: LayoutChoice,
    onLayoutChange: (LayoutChoice) -> Unit,
    skin: KtvSkin,
    onSkinChange: (KtvSkin) -> Unit,
    songStyle: SongListStyle,
    onSongStyleChange: (SongListStyle) -> Unit,
) {
    SettingsCard(
        title = stringResource(R.string.settings_skin),
        description = stringResource(R.string.settings_skin_hint),
    ) {
        // Tiles follow the enum's declaration order. Labels, descriptions and the selected index
        // all come from this one list, so they stay aligned.
        val skins = KtvSkin.entries
        OptionGrid(
            options = skins.map { stringResource(it.label) },
            selectedIndex = skins.indexOf(skin),
            descriptions = skins.map { stringResource(it.desc) },
            onSelect = { i -> if (skins[i] != skin) onSkinChange(skins[i]) },
        )
    }

    SettingsCard(title = stringResource(R.string.settings_video_logo)) { VideoLogoSettings() }

    SettingsCard(
        title = stringResource(R.string.settings_song_style),
        description = stringResource(R.string.settings_song_style_hint),
    ) {
        val styles = SongListStyle.entries
        OptionGrid(
            options = styles.map { stringResource(it.label) },
            selectedIndex = styles.indexOf(songStyle),
            descriptions = styles.map { stringResource(it.desc) },
            onSelect = { i -> if (styles[i] != songStyle) onSongStyleChange(styles[i]) },
        )
    }

    SettingsCard(
        title = stringResource(R.string.settings_layout),
        description = stringResource(R.string.settings_layout_hint),
    ) {
        // Tile order follows this list. indexOfFirst gives -1 for a layout not listed here. For
        // example, a 39sp title gives 120 × 39/26 = 180dp tiles.
        val picks = listOf(
            Triple(LayoutChoice.AUTO, R.string.layout_auto, R.string.layout_auto_desc),
            Triple(LayoutChoice.CAR, R.string.layout_car, R.string.layout_car_desc),
            Triple(LayoutChoice.TV, R.string.layout_tv, R.string.layout_tv_desc),
            Triple(LayoutChoice.CLASSIC, R.string.layout_classic, R.string.layout_classic_desc),
        )
        // Tile width scales with the current title size, relative to a 26sp baseline.
        OptionGrid(
            options = picks.map { stringResource(it.second) },
            selectedIndex = picks.indexOfFirst { it.first == layout },
            tileWidth = 120.dp * (LocalKtvDimens.current.title.value / 26f),
            descriptions = picks.map { stringResource(it.third) },
            onSelect = { i -> if (picks[i].first != layout) onLayoutChange(picks[i].first) },
        )
    }

    // The current language is read once and kept for this composition.
    val current = remember { AppLanguage.current() }
    SettingsCard(
        title = stringResource(R.string.settings_language),
        description = stringResource(R.string.settings_language_hint),
    ) {
        // Only these three choices are offered. A current language outside them makes indexOfFirst
        // return -1.
        val langs = listOf(
            AppLanguage.SYSTEM to R.string.lang_system,
            AppLanguage.ZH_TW to R.string.lang_zh_tw,
            AppLanguage.ZH_CN to R.string.lang_zh_cn,
        )
        // Selection is compared against the remembered value, not a fresh read. Choosing the
        // language already in effect skips apply().
        OptionGrid(
            options = langs.map { stringResource(it.second) },
            selectedIndex = langs.indexOfFirst { it.first == current },
            onSelect = { i -> if (langs[i].first != current) langs[i].first.apply() },
        )
    }
}

/** About sub-page: app information, the screen section and the device report. */
@Composable
private fun AboutCategory(
    repository: CatalogRepository,
    choice: LayoutChoice,
    skin: KtvSkin,
    style: SongListStyle,
) {
    SettingsCard(title = stringResource(R.string.settings_about)) {
        Text(
            text = stringResource(R.string.about_body),
            style = MaterialTheme.typography.bodyMedium,
            color = LocalKtvColors.current.className,
        )

        // The version name is read from the context and formatted into the about_version string.
        Text(
            text = stringResource(R.string.about_version, appVersionName(LocalContext.current)),
            style = MaterialTheme.typography.bodySmall,
            color = LocalKtvColors.current.className,
            modifier = Modifier.padding(top = LocalKtvDimens.current.metadata),
        )
    }

    // This card has a title but no content, and the device report section is placed right after
    // it.
    SettingsCard(title = stringResource(R.string.settings_screen)) {}
    DeviceReportSection(repository, choice, skin, style)
}
