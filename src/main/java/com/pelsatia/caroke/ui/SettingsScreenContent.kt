package com.pelsatia.caroke.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelsatia.caroke.brand.AppearanceSection
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.remote.RemoteControls
import com.pelsatia.caroke.ui.ktv.KtvDimens
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.SongListStyle

/** The settings body: the update banner and category bar above a scrolling section stack for the
 *  active tab. Wide and narrow screens lay the bar out differently but drive the identical state. */
internal class SettingsScreenContent(
    private val dimens: KtvDimens,
    private val gap: Dp,
    private val categories: List<SettingsCategory>,
    private val category: MutableState<SettingsCategory>,
    private val tabFocus: Map<SettingsCategory, FocusRequester>,
    private val layout: LayoutChoice,
    private val onLayoutChange: (LayoutChoice) -> Unit,
    private val skin: KtvSkin,
    private val onSkinChange: (KtvSkin) -> Unit,
    private val songStyle: SongListStyle,
    private val onSongStyleChange: (SongListStyle) -> Unit,
    private val remote: RemoteControls?,
    private val onChangeInvite: () -> Unit,
    private val catalog: CatalogRepository,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Below 760 dp the update banner leaves the tab row and stacks full-width above the tabs,
        // so the tabs keep a readable width.
        val wide = scope.maxWidth >= 760.dp
        // The narrow banner is 1.15× this height, so a 60 dp bar gives a 69 dp banner.
        val barHeight = dimens.barHeight
        // The stack below takes weight(1f), so it gets whatever height the bar rows leave. Moving
        // focus Up out of it lands on the active tab, so tabFocus needs an entry for every
        // category; getValue throws on a missing one.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Update notice + category bar — one row on a wide screen (banner left, tabs right).
            if (wide) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(barHeight),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weights 1.25:2 split the width left after the gap: at 1000 dp with a 16 dp
                    // gap, the banner gets about 378 dp and the tabs about 606 dp.
                    UpdateBanner(Modifier.weight(1.25f).fillMaxHeight(), compact = true)
                    // Selecting a tab writes category.value, which re-keys the stack below and
                    // gives it a fresh scroll position.
                    CategoryTabs(categories, category.value, { category.value = it }, tabFocus,
                        Modifier.weight(2f).fillMaxHeight())
                }
            } else {
                // Narrow: the banner stacks full-width above the tabs.
                UpdateBanner(Modifier.fillMaxWidth().height(barHeight * 1.15f), compact = false)
                // Same state and callbacks as the wide row, so switching width keeps the selected
                // tab.
                CategoryTabs(categories, category.value, { category.value = it }, tabFocus,
                    Modifier.fillMaxWidth().height(barHeight))
            }
            // Keyed by the active tab so each tab gets its own scroll position.
            key(category.value) {
                // All controls for the active tab live together in this scrollable stack.
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth()
                        .focusProperties { exit = { if (it == FocusDirection.Up) tabFocus.getValue(category.value) else FocusRequester.Default } }
                        .focusGroup()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    when (category.value) {
                        SettingsCategory.APPEARANCE -> AppearanceCategory(
                            layout, onLayoutChange, skin, onSkinChange, songStyle, onSongStyleChange)
                        SettingsCategory.SPLASH -> AppearanceSection()
                        SettingsCategory.PLAYBACK -> {
                            AvSyncSection()
                            KeyShiftSection()
                        }
                        // With no remote, the Remote tab shows an empty stack rather than a
                        // section.
                        SettingsCategory.REMOTE -> remote?.let { RemoteSection(it) }
                        SettingsCategory.LIBRARY -> {
                            IdentitySection(onChangeInvite)
                            CatalogSection(catalog)
                            StorageSection()
                        }
                        SettingsCategory.ABOUT -> AboutCategory(catalog, layout, skin, songStyle)
                    }
                }
            }
        }
    }
}
