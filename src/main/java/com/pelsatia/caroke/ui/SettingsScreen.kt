package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.remote.RemoteControls
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.SongListStyle

const val SETTINGS_UPDATE_TAG = "settings:update"
const val SETTINGS_REPORT_TAG = "settings:report"
const val SETTINGS_STORAGE_CLEAR_TAG = "settings:storage-clear"
private const val STORAGE_CLEAR_CONFIRM_MS = 4_000L

// A/V sync adjustment steps.
private const val AV_SYNC_STEP_MS = 50L
private const val AV_SYNC_KEY_STEP_MS = 100L

private val NoBorder = BorderStroke(0.dp, Color.Transparent)

@Composable
fun SettingsScreen(
    catalog: CatalogRepository,
    layout: LayoutChoice,
    onLayoutChange: (LayoutChoice) -> Unit,
    skin: KtvSkin,
    onSkinChange: (KtvSkin) -> Unit,
    songStyle: SongListStyle,
    onSongStyleChange: (SongListStyle) -> Unit,
    modifier: Modifier = Modifier,
    remote: RemoteControls? = null,
    /** Which settings category to open on. */
    category: SettingsCategory = SettingsCategory.APPEARANCE,
    /** Invite-code change action; defaults to a no-op. */
    onChangeInvite: () -> Unit = {},
) {
    // The REMOTE category is only offered when remote controls are available.
    val categories =
        SettingsCategory.entries.filter { it != SettingsCategory.REMOTE || remote != null }
    // Which category's content is shown, seeded from the requested category and
    // saved across configuration changes.
    var selected by rememberSaveable { mutableStateOf(category) }
    val tabFocusRequesters =
        remember {
            // One requester per category, including REMOTE even when it is filtered out, so
            // lookups never miss. remember has no keys, so the same requesters survive
            // recomposition and stay attached to their tabs.
            SettingsCategory.entries.associateWith { FocusRequester() }
        }
    // The chosen skin is provided here so both the tabs and the content redraw as soon as
    // onSkinChange feeds a new skin back in.
    CompositionLocalProvider(LocalKtvSkin provides skin) {
        val dims = LocalKtvDimens.current
        // Outer padding is three quarters of the standard gap, so a 16dp gap gives 12dp.
        val pad = dims.gap * 0.75f
        BoxWithConstraints(modifier.fillMaxSize()) {
            // Landscape puts tabs and content side by side. Square or portrait stacks them, so a
            // square screen uses the stacked layout.
            if (maxWidth > maxHeight) {
                Row(
                    Modifier
                        .fillMaxSize()
                        .padding(pad),
                    horizontalArrangement = Arrangement.spacedBy(dims.gap),
                ) {
                    // Left: the category tabs, full height.
                    CategoryTabs(
                        categories,
                        selected,
                        { selected = it },
                        tabFocusRequesters,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                    // Right: the selected category's controls.
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // The same arguments are passed in both layouts, so the content only
                        // depends on selected and not on orientation.
                        CategoryContent(
                            selected,
                            layout,
                            onLayoutChange,
                            skin,
                            onSkinChange,
                            songStyle,
                            onSongStyleChange,
                            remote,
                            onChangeInvite,
                            catalog,
                        )
                    }
                }
            } else {
                // Stacked layout: with equal weights, tabs and content each take half the height
                // left after padding and spacing.
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(pad),
                    verticalArrangement = Arrangement.spacedBy(pad),
                ) {
                    // Top
                    CategoryTabs(
                        categories,
                        selected,
                        { selected = it },
                        tabFocusRequesters,
                        Modifier.weight(1f),
                    )
                    // Bottom
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        CategoryContent(selected,
                            layout,
                            onLayoutChange,
                            skin,
                            onSkinChange,
                            songStyle,
                            onSongStyleChange,
                            remote,
                            onChangeInvite,
                            catalog)
                    }
                }
            }
        }
    }
}

/** The row of category tabs; focus entering the row lands on the selected tab. */
@Composable
private fun CategoryTabs(
    categories: List<SettingsCategory>,
    selected: SettingsCategory,
    onSelect: (SettingsCategory) -> Unit,
    tabFocus: Map<SettingsCategory, FocusRequester>,
    modifier: Modifier,
) {
    val dims = LocalKtvDimens.current
    Row(
        modifier
            .focusProperties {
                // Entering the row from outside lands on the selected tab rather than the first
                // one. getValue cannot throw here because the map has a requester for every
                // category.
                enter = { tabFocus.getValue(selected) }
            }
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(dims.gap * 0.5f),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the offered categories get a tab and have their requester attached. REMOTE's
        // requester stays unattached when there is no remote.
        categories.forEach { c ->
            CategoryTab(
                category = c,
                selected = c == selected,
                onClick = { onSelect(c) },
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusRequester(tabFocus.getValue(c)),
            )
        }
    }
}
