/*
 * Builds the settings screen in Compose: a row of category tabs, an update banner, and the
 * sections each category shows (identity, appearance, about and device report, catalog and
 * connection, storage, A/V sync, key shift). SettingsScreen provides the chosen skin, keeps the
 * selected category in saveable state, creates one FocusRequester per category and passes all of
 * them to SettingsScreenContent. CategoryTabs uses those same requesters, so focus entering the
 * row goes to the selected tab. Sections reach app-wide objects through the application context
 * cast to CarokeApp, or use the CatalogRepository passed in, and collect their state flows. They
 * start work in LaunchedEffect or a remembered coroutine scope, moving blocking calls to
 * Dispatchers.IO, and write choices back through callbacks or straight into PlayerSettings.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.AppLanguage
import com.pelsatia.caroke.BuildConfig
import com.pelsatia.caroke.CarokeApp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.access.accessMessageRes
import com.pelsatia.caroke.access.failureText
import com.pelsatia.caroke.catalog.AccessDeniedException
import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.ConnectionConfig
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.catalog.RouteNetwork
import com.pelsatia.caroke.catalog.SyncState
import com.pelsatia.caroke.player.CacheUsage
import com.pelsatia.caroke.player.PlayerSettings
import com.pelsatia.caroke.player.VideoDelay
import com.pelsatia.caroke.remote.RemoteControls
import com.pelsatia.caroke.ui.ktv.BlockTone
import com.pelsatia.caroke.ui.ktv.FitText
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.KtvIcons
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.SongListStyle
import com.pelsatia.caroke.ui.ktv.VideoLogo
import com.pelsatia.caroke.ui.ktv.buttonStyle
import com.pelsatia.caroke.update.UpdateState
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Test tags that let UI tests find the update banner, the report button and the clear-cache
 * button; each is applied with testTag below.
 */
const val SETTINGS_UPDATE_TAG = "settings:update"
const val SETTINGS_REPORT_TAG = "settings:report"
const val SETTINGS_STORAGE_CLEAR_TAG = "settings:storage-clear"
/**
 * How long the clear-cache button stays in its confirm state, so the second press must come within
 * 4 seconds of the first.
 */
private const val STORAGE_CLEAR_CONFIRM_MS = 4_000L

// A/V sync adjustment steps.
private const val AV_SYNC_STEP_MS = 50L
private const val AV_SYNC_KEY_STEP_MS = 100L

/**
 * A zero-width transparent stroke, so the slider's border modifier is always applied and only its
 * stroke changes with focus.
 */
private val NoBorder = BorderStroke(0.dp, Color.Transparent)

/**
 * The REMOTE category is dropped when remote is null. The category parameter seeds the selection
 * only on first composition, because rememberSaveable has no keys, so a later change to category
 * does not move the selection.
 */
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
    val selected = rememberSaveable { mutableStateOf(category) }
    // A requester is created for every entry, including a REMOTE that may be filtered out, so
    // getValue lookups in CategoryTabs never miss whatever categories are shown.
    val tabFocusRequesters =
        remember {
            SettingsCategory.entries.associateWith { FocusRequester() }
        }
    // Providing the passed skin here makes every LocalKtvSkin read below, including the tabs'
    // palette, follow the skin being edited rather than an outer one.
    CompositionLocalProvider(LocalKtvSkin provides skin) {
        val dims = LocalKtvDimens.current
        // The outer padding is three quarters of the gap; for example, a 16dp gap gives 12dp.
        val pad = dims.gap * 0.75f
        // SettingsScreenContent returns a function, which is then called with this
        // BoxWithConstraints scope.
        BoxWithConstraints(modifier.fillMaxSize().padding(pad)) {
            // The update banner and the category tabs above the selected category's scrolling
            // sections.
            SettingsScreenContent(
                dims, dims.gap, categories, selected, tabFocusRequesters,
                layout, onLayoutChange, skin, onSkinChange, songStyle, onSongStyleChange,
                remote, onChangeInvite, catalog,
            )(this)
        }
    }
}

/** The row of category tabs; focus entering the row lands on the selected tab. */
@Composable
internal fun CategoryTabs(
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
                // When focus moves into the row, the enter lambda sends it to the selected tab's
                // requester rather than the nearest tab; getValue throws if that category has no
                // requester.
                enter = { tabFocus.getValue(selected) }
            }
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(dims.gap * 0.5f),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab gets weight 1, so all shown tabs share the row width equally, for example six
        // tabs each take one sixth.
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
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(dimens.corner)
    // Focus wins over selection for the background, so the tab under the D-pad cursor always shows
    // the focus color.
    val bg = when {
        focused -> palette.focus
        selected -> palette.selected
        else -> palette.block
    }
    val border = when {
        // The focus border is at least 3dp, even when the skin's focusBorder is thinner.
        focused -> BorderStroke(dimens.focusBorder.coerceAtLeast(3.dp), palette.focusEdge)
        selected -> BorderStroke(1.5.dp, palette.selectedContent.copy(alpha = 0.6f))
        else -> BorderStroke(1.dp, palette.blockEdge)
    }
    // Gaining focus calls onClick, so moving the D-pad across tabs switches categories. The
    // !selected guard stops a tab that is already selected from calling onSelect again when it
    // regains focus.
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
                    // The underline is 4dp tall, 44% of the tab width, centered, and sits 2dp
                    // above the bottom edge. For a 200px-wide tab, w is 88px and its left edge is
                    // (200 - 88) / 2 = 56px.
                    if (selected) {
                        val h = 4.dp.toPx()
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
            // For the text color, selection wins over focus, the reverse of the background order,
            // so a focused selected tab uses selectedContent.
            val content = when {
                selected -> palette.selectedContent
                focused -> palette.cardText
                else -> palette.cardSubtext
            }
            Column(
                modifier = Modifier.padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only a tab that is neither selected nor focused uses the palette's icon color;
                // otherwise the icon matches the text.
                Icon(
                    category.icon,
                    contentDescription = null,
                    tint = if (!selected && !focused) palette.icon else content,
                    modifier = Modifier.size(dimens.icon * 0.85f),
                )
                // Label font size and line height are scaled to 85% of the button style, and
                // FitText sizes the text to the available space.
                val baseStyle = buttonStyle()
                FitText(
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

// ---------------------------------------------------------------------------
// Identity section

@Composable
internal fun IdentitySection(onChangeInvite: () -> Unit) {
    // Reads the access object from the application context, which must be a CarokeApp or the cast
    // throws.
    val access = (LocalContext.current.applicationContext as CarokeApp).access
    // The State object is kept alongside the delegated value because loadMe takes the State
    // itself.
    val configState = access.config.collectAsState()
    val config by configState
    val invite = config.invite
    // The identity result is plain remember state, so it is lost on configuration change and
    // reloaded by the effect below.
    var identity by remember { mutableStateOf<IdentityUi>(IdentityUi.Loading) }
    var confirmRemove by remember { mutableStateOf(false) }

    // Keyed on config, so any config change cancels an in-flight lookup and starts a new one. With
    // no invite the effect ends at once and leaves identity unchanged, but the card then shows the
    // no-invite branch regardless.
    LaunchedEffect(config) {
        // Nothing to verify without an invite.
        invite ?: return@LaunchedEffect
        // Resetting to Loading first keeps the previous config's result from showing while the new
        // request runs.
        identity = IdentityUi.Loading
        identity = try {
            // The request runs off the main thread, through the mirror route of the config this
            // effect was keyed on.
            val me = withContext(Dispatchers.IO) { loadMe(configState) }
            // A null result counts as a failure with an empty message, not as Loading.
            if (me != null) IdentityUi.Loaded(me) else IdentityUi.Failed("")
        } catch (e: AccessDeniedException) {
            // The denial code is kept so accessMessageRes can choose a specific message; any other
            // CatalogException becomes Failed with its message, or an empty one if there is none.
            IdentityUi.Denied(e.code)
        } catch (e: CatalogException) {
            IdentityUi.Failed(e.message ?: "")
        }
    }

    // Shared size for the identity buttons: five keys wide and one settings tile high.
    val buttonModifier = Modifier
        .width(LocalKtvDimens.current.key * 5f)
        .height(settingsTileHeight())

    SettingsCard(stringResource(R.string.settings_identity)) {
        // Without an invite, only the enter button is shown, and return@SettingsCard skips the
        // status and the change and remove buttons.
        if (invite == null) {
            SettingsLine(stringResource(R.string.identity_none))
            KtvButton(stringResource(R.string.identity_enter), null, onChangeInvite, buttonModifier)
            return@SettingsCard
        }
        when (val ui = identity) {
            IdentityUi.Loading -> SettingsLine(stringResource(R.string.identity_loading))
            is IdentityUi.Loaded -> {
                SettingsLine(identitySummary(ui.me), emphasized = true)
                // The expiry line appears only when the loaded identity has an expiresAt value.
                ui.me.expiresAt?.let { expiresAt ->
                    SettingsLine(stringResource(R.string.identity_expires, expiresAt))
                }
            }
            is IdentityUi.Denied -> SettingsLine(stringResource(accessMessageRes(ui.code)), error = true)
            is IdentityUi.Failed -> SettingsLine(
                stringResource(R.string.identity_unavailable, ui.message),
                error = true,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(LocalKtvDimens.current.gap * 0.5f)) {
            KtvButton(stringResource(R.string.identity_change), null, onChangeInvite, buttonModifier)
            KtvButton(stringResource(R.string.identity_remove), null, { confirmRemove = true }, buttonModifier)
        }
    }

    // The confirmation dialog is composed outside the card, so it sits above the screen.
    // Confirming closes the dialog before calling access.remove(). The body text depends on
    // whether config.builtin.usable is true.
    if (confirmRemove) {
        val focus = remember { FocusRequester() }
        // The LaunchedEffect after this dialog puts initial focus on Cancel, so a stray confirm
        // press does not remove the identity; runCatching absorbs the exception requestFocus
        // throws if the requester is not yet attached.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    access.remove()
                }) {
                    Text(stringResource(R.string.identity_remove))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmRemove = false },
                    modifier = Modifier.focusRequester(focus),
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.identity_remove)) },
            text = {
                Text(
                    stringResource(
                        if (config.builtin.usable) R.string.identity_remove_builtin
                        else R.string.identity_remove_invite
                    )
                )
            },
        )
        // Start with focus on the dismiss button.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }
}

/**
 * Shows the running version, the update status and a check button as one clickable surface. The
 * whole surface triggers updates.check(), and the compact flag limits the status to one line and
 * hides the refresh glyph.
 */
@Composable
internal fun UpdateBanner(
    modifier: Modifier,
    compact: Boolean,
) {
    val app = LocalContext.current.applicationContext as CarokeApp
    val updates = app.updates
    val updateState by updates.state.collectAsState()
    val skin = LocalKtvSkin.current
    val theme = skin.palette
    val list = theme.list
    val dimens = LocalKtvDimens.current
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Checking and downloading both count as busy, and taps are ignored until the state leaves
    // them.
    val isChecking = updateState.let { it is UpdateState.Checking || it is UpdateState.Downloading }
    val statusText =
        when (val st = updateState) {
            UpdateState.Idle -> stringResource(R.string.update_idle_hint)
            UpdateState.Checking -> stringResource(R.string.update_checking)
            UpdateState.UpToDate -> stringResource(R.string.update_up_to_date)
            UpdateState.NotConfigured -> stringResource(R.string.update_not_configured)
            is UpdateState.Available -> stringResource(R.string.update_available, st.release.versionName)
            is UpdateState.Downloading ->
                stringResource(R.string.update_progress, st.percent, formatSpeed(st.bytesPerSec))
            is UpdateState.NeedsPermission -> stringResource(R.string.update_permission_title)
            is UpdateState.Installing -> stringResource(R.string.update_installing, st.release.versionName)
            is UpdateState.Failed -> stringResource(R.string.update_failed_reason, st.message)
        }
    // Download progress as a fraction for the underline, for example 37 becomes 0.37; null in
    // every other state, so no bar is drawn.
    val progress = (updateState as? UpdateState.Downloading)?.percent?.let { it / 100f }
    val shape = RoundedCornerShape(dimens.corner)
    val containerColor = if (isFocused) theme.focus else theme.block
    val border =
        if (isFocused) {
            BorderStroke(dimens.focusBorder.coerceAtLeast(3.dp), theme.focusEdge)
        } else {
            BorderStroke(1.dp, list.accent.copy(alpha = 0.45f))
        }
    val barHeight = dimens.barHeight
    Surface(
        onClick = { if (!isChecking) updates.check() },
        modifier = modifier.testTag(SETTINGS_UPDATE_TAG),
        shape = shape,
        color = containerColor,
        border = border,
        interactionSource = interactionSource,
    ) {
        Box(
            // Light wash + optional progress underline.
            modifier =
                Modifier.fillMaxSize().drawBehind {
                    // The background wash uses the list gradient colors with alpha 0.18 when
                    // focused. Otherwise alpha is 0.30 - 0.10 * index, giving 0.30, 0.20 and 0.10
                    // for the first three colors. A transparent stop is appended so the wash fades
                    // out toward the right.
                    drawRect(
                        brush =
                            Brush.horizontalGradient(list.gradient.mapIndexed { i, c ->
                                c.copy(alpha = if (isFocused) 0.18f else 0.30f - i * 0.10f)
                            } + Color.Transparent),
                    )
                    // The progress underline is 4dp tall along the bottom edge, and its width is
                    // the surface width times the fraction, e.g. 0.37 of 500px is 185px.
                    progress?.let {
                        val h = 4.dp.toPx()
                        drawRect(
                            brush = Brush.horizontalGradient(list.gradient),
                            topLeft = Offset(0f, size.height - h),
                            size = Size(width = size.width * it, height = h),
                        )
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = dimens.gap * 0.75f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(dimens.gap * 0.75f),
            ) {
                // Round icon pill sized from the bar height.
                val pill = barHeight * 0.62f
                // The icon pill is 62% of the bar height and the icon is 58% of the pill; a 64dp
                // bar gives a pill of about 39.7dp and an icon of about 23dp.
                Box(
                    modifier = Modifier.size(pill).drawBehind { drawCircle(brush = Brush.linearGradient(list.gradient)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        KtvIcons.systemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(pill * 0.58f),
                        tint = Color.White,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Version number is visible even at idle, so the user can see what they're
                    // running without pressing anything.
                    FitText(
                        text = stringResource(R.string.about_version, BuildConfig.VERSION_NAME),
                        style = settingsTitleStyle(),
                        color = theme.cardText,
                    )
                    // The status wraps to 2 lines (1 when compact) and shrinks to fit.
                    FitText(
                        text = statusText,
                        style = settingsHintStyle(),
                        color = if (updateState is UpdateState.Failed) Color(0xFFFF8A80) else list.subtext,
                        maxLines = if (compact) 1 else 2,
                        minScale = 0.7f,
                    )
                }
                // 檢查 — the action button as a compact themed pill; the refresh glyph is shown
                // only when not compact.
                // Text on the accent pill: onAccent if the accent is light, otherwise white.
                val pillText = if (list.accent.luminance() > 0.4f) list.onAccent else Color.White
                // drawBehind comes before padding in the chain, so the rounded accent background
                // covers the padding too. A corner radius of half the height keeps both ends round
                // whatever the text width. The text is onAccent when the accent luminance is above
                // 0.4, otherwise white.
                Row(
                    modifier = Modifier.drawBehind { drawRoundRect(color = list.accent, cornerRadius = CornerRadius(size.height / 2)) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (!compact) {
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(dimens.icon * 0.7f),
                            tint = pillText,
                        )
                    }
                    Text(
                        text = stringResource(R.string.update_check),
                        color = pillText,
                        softWrap = false,
                        maxLines = 1,
                        style = settingsLabelStyle().copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
    }
}

/**
 * Each option grid maps entries to indices, and onSelect only calls back when the picked entry
 * differs from the current one, so choosing the active option does nothing.
 */
@Composable
internal fun AppearanceCategory(
    layout: LayoutChoice,
    onLayoutChange: (LayoutChoice) -> Unit,
    skin: KtvSkin,
    onSkinChange: (KtvSkin) -> Unit,
    songStyle: SongListStyle,
    onSongStyleChange: (SongListStyle) -> Unit,
) {
    SettingsCard(
        title = stringResource(R.string.settings_skin),
        hint = stringResource(R.string.settings_skin_hint),
    ) {
        val skins = KtvSkin.entries
        // selected is the skin's index in KtvSkin.entries, and the labels and details are built
        // from those same entries in the same order.
        OptionGrid(
            labels = skins.map { stringResource(it.label) },
            selected = skins.indexOf(skin),
            details = skins.map { stringResource(it.desc) },
            onSelect = { i -> if (skins[i] != skin) onSkinChange(skins[i]) },
        )
    }

    SettingsCard(title = stringResource(R.string.settings_video_logo)) { VideoLogoSettings() }

    SettingsCard(
        title = stringResource(R.string.settings_song_style),
        hint = stringResource(R.string.settings_song_style_hint),
    ) {
        val styles = SongListStyle.entries
        OptionGrid(
            labels = styles.map { stringResource(it.label) },
            selected = styles.indexOf(songStyle),
            details = styles.map { stringResource(it.desc) },
            onSelect = { i -> if (styles[i] != songStyle) onSongStyleChange(styles[i]) },
        )
    }

    SettingsCard(
        title = stringResource(R.string.settings_layout),
        hint = stringResource(R.string.settings_layout_hint),
    ) {
        // The layout tiles' minimum width is 120dp scaled by the title size over 26; a 32sp title
        // gives about 147.7dp. indexOfFirst returns -1 if the current layout is not among the four
        // picks.
        val picks = listOf(
            Triple(LayoutChoice.AUTO, R.string.layout_auto, R.string.layout_auto_desc),
            Triple(LayoutChoice.CAR, R.string.layout_car, R.string.layout_car_desc),
            Triple(LayoutChoice.TV, R.string.layout_tv, R.string.layout_tv_desc),
            Triple(LayoutChoice.CLASSIC, R.string.layout_classic, R.string.layout_classic_desc),
        )
        // Tile width scales with the current title size, relative to a 26sp baseline.
        OptionGrid(
            labels = picks.map { stringResource(it.second) },
            selected = picks.indexOfFirst { it.first == layout },
            minWidth = 120.dp * (LocalKtvDimens.current.title.value / 26f),
            details = picks.map { stringResource(it.third) },
            onSelect = { i -> if (picks[i].first != layout) onLayoutChange(picks[i].first) },
        )
    }

    // The current language is read once and kept for this composition.
    val current = remember { AppLanguage.current() }
    // The language is read once through remember, so the highlighted option reflects the value at
    // first composition. A pick that differs from it calls apply() on that language.
    SettingsCard(
        title = stringResource(R.string.settings_language),
        hint = stringResource(R.string.settings_language_hint),
    ) {
        val langs = listOf(
            AppLanguage.SYSTEM to R.string.lang_system,
            AppLanguage.ZH_TW to R.string.lang_zh_tw,
            AppLanguage.ZH_CN to R.string.lang_zh_cn,
        )
        // Only SYSTEM, ZH_TW and ZH_CN are offered; any other current language leaves selected at
        // -1.
        OptionGrid(
            labels = langs.map { stringResource(it.second) },
            selected = langs.indexOfFirst { it.first == current },
            onSelect = { i -> if (langs[i].first != current) langs[i].first.apply() },
        )
    }
}

/** The video-logo switch, kept by [VideoLogo]. */
@Composable
private fun VideoLogoSettings() {
    val context = LocalContext.current
    // The initial state comes from VideoLogo.enabled() during composition, and each toggle is
    // written through VideoLogo.set with the current context.
    ToggleTile(
        stringResource(R.string.settings_video_logo),
        stringResource(R.string.settings_video_logo_hint),
        VideoLogo.enabled(),
    ) { VideoLogo.set(context, it) }
}

/** About sub-page: app information, the screen section and the device report. */
@Composable
internal fun AboutCategory(
    repository: CatalogRepository,
    choice: LayoutChoice,
    skin: KtvSkin,
    style: SongListStyle,
) {
    SettingsCard(title = stringResource(R.string.settings_about)) {
        Text(
            text = stringResource(R.string.about_third_party),
            style = MaterialTheme.typography.bodyMedium,
            color = LocalKtvSkin.current.palette.cardSubtext,
        )

        // The version name comes from BuildConfig and is formatted into the about_version string.
        Text(
            text = stringResource(R.string.about_version, BuildConfig.VERSION_NAME),
            style = MaterialTheme.typography.bodySmall,
            color = LocalKtvSkin.current.palette.cardSubtext,
            modifier = Modifier.padding(top = LocalKtvDimens.current.gap * 0.5f),
        )
    }

    // The screen card is rendered with a title and an empty body, followed by the device report
    // card.
    SettingsCard(title = stringResource(R.string.settings_screen)) {}
    DeviceReportSection(repository, choice, skin, style)
}

/** 回報問題的設定卡片，以及送出前確認內容的回報對話框。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DeviceReportSection(
    repository: CatalogRepository,
    choice: LayoutChoice,
    skin: KtvSkin,
    style: SongListStyle,
) {
    // Report flow: the button only opens the dialog. Sending moves state to Sending, and the
    // repository's result, Sent or Failed, is stored as the new state. The button is disabled and
    // relabeled while Sending.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val scope = rememberCoroutineScope()
    // Report state is plain remember state, so a configuration change resets it to Idle, while the
    // dialog's choices below are saveable.
    var state by remember { mutableStateOf<ReportUi>(ReportUi.Idle) }
    // 回報對話框是否開啟。
    var showDialog by remember { mutableStateOf(false) }

    SettingsCard(
        title = stringResource(R.string.report_title),
        hint = stringResource(R.string.report_hint),
    ) {
        KtvButton(
            text = stringResource(if (state == ReportUi.Sending) R.string.report_sending else R.string.report_button),
            icon = Icons.Filled.Share,
            onClick = { showDialog = true },
            modifier =
                Modifier
                    .width(LocalKtvDimens.current.key * 5f)
                    .height(settingsTileHeight())
                    .testTag(SETTINGS_REPORT_TAG),
            enabled = state != ReportUi.Sending,
        )
        // A Failed report shows its string resource when it has one, otherwise failureText built
        // from its message and code; Idle and Sending show nothing here.
        when (val ui = state) {
            ReportUi.Sent -> SettingsLine(stringResource(R.string.report_sent), emphasized = true)
            is ReportUi.Failed ->
                SettingsLine(
                    stringResource(
                        R.string.report_failed,
                        ui.res?.let { stringResource(it) }
                            ?: failureText(ui.message, ui.code),
                    ),
                    true,
                )
            else -> {}
        }
    }

    // The dialog is composed only while showDialog is true, so its remembered snapshot and focus
    // requester start fresh each time it opens.
    if (showDialog) {
        // 開啟對話框時記下最近一張螢幕快照。
        val screenshot = remember { ScreenSnapshot.last }
        // chosen holds indices into this issues array, not the issue texts, so it stays valid only
        // while the array keeps its order.
        val issues = stringArrayResource(R.array.report_issues).toList()
        // 勾選的問題與是否附圖，轉動畫面後仍保留。
        var chosen by rememberSaveable { mutableStateOf(listOf<Int>()) }
        var withScreen by rememberSaveable { mutableStateOf(true) }
        val focus = remember { FocusRequester() }
        // The send handler returns early while a send is running. Otherwise it marks Sending,
        // collects the device report on the spot, and joins the ticked issues with the ideographic
        // comma in the order they were ticked, e.g. ticks [2, 0] give issues[2]、issues[0]. The
        // snapshot is attached only if one exists and the checkbox is on.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // 正在送出時，再按一次不會重送。
                        if (state == ReportUi.Sending) return@TextButton
                        state = ReportUi.Sending
                        val report = DeviceReport.collect(context, configuration, choice, skin, style)
                        // The ticked issues go as the report's note.
                        val note = chosen.joinToString("、") { issues[it] }
                        val snapshot = screenshot?.takeIf { withScreen }
                        scope.launch {
                            // A Sent result closes the dialog and clears the ticked issues. A
                            // Failed result leaves the dialog open with the choices kept, so the
                            // user can resend. withScreen is not reset in either case.
                            state = repository.submitDeviceReport(report, snapshot, note)
                            if (state == ReportUi.Sent) {
                                showDialog = false
                                chosen = emptyList()
                            }
                        }
                    },
                    modifier = Modifier.focusRequester(focus),
                ) { Text(stringResource(R.string.report_send)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.report_title)) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(stringResource(R.string.report_dialog_desc))
                    Text(stringResource(R.string.report_note))
                    // 常見問題可以勾選。
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each chip toggles its index: it is removed if present and appended if
                        // not, so the order of chosen follows the order of ticking.
                        issues.forEachIndexed { index, issue ->
                            FilterChip(
                                selected = index in chosen,
                                onClick = {
                                    chosen = if (index in chosen) chosen - index else chosen + index
                                },
                                label = { Text(issue) },
                            )
                        }
                    }
                    if (screenshot != null) {
                        // The checkbox and preview appear only when a snapshot was taken. The
                        // preview is 120dp wide and its height keeps the aspect ratio, e.g.
                        // 1920x1080 gives 120 * 1080 / 1920 = 67.5dp. coerceAtLeast(1) keeps a
                        // zero width from dividing by zero.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Checkbox(checked = withScreen, onCheckedChange = { withScreen = it })
                            Text(stringResource(R.string.report_attach), modifier = Modifier.weight(1f))
                            // 讓使用者看到要附上的畫面。
                            Image(
                                bitmap = screenshot.asImageBitmap(),
                                contentDescription = null,
                                modifier =
                                    Modifier
                                        .width(120.dp)
                                        .height(120.dp * screenshot.height / screenshot.width.coerceAtLeast(1)),
                            )
                        }
                    }
                }
            },
        )
        // 對話框開啟時把焦點移到送出按鈕。
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }
}

@Composable
internal fun CatalogSection(catalog: CatalogRepository) {
    // The count may be null, and it is then shown as 0 below.
    val count by catalog.songCount.collectAsState()
    val sync by catalog.syncState.collectAsState()
    var last by remember { mutableStateOf<Long?>(null) }
    var nasNetwork by remember { mutableStateOf<RouteNetwork?>(null) }
    // The last-sync time is reloaded whenever the song count changes, so a finished sync that
    // changes the count also refreshes the time shown.
    LaunchedEffect(count) { last = catalog.lastSyncedAt() }
    // NAS 連線位置（非阻塞，解析移到 IO 執行緒）
    LaunchedEffect(Unit) {
        // Resolved once per entry into composition, off the main thread (isOnLan probes the LAN
        // side). When nasRoute is null this stays null and the label below reports the route as
        // disabled rather than checking.
        nasNetwork = catalog.nasRoute?.let {
            // The route is checked once per entry into composition; a LAN result gives LAN,
            // anything else gives REMOTE.
            withContext(Dispatchers.IO) { if (it.isOnLan()) RouteNetwork.LAN else RouteNetwork.REMOTE }
        }
    }
    SettingsCard(stringResource(R.string.settings_catalog)) {
        SettingsLine(stringResource(R.string.catalog_count, count ?: 0), false, true)
        last?.let {
            // The last-sync timestamp, in epoch milliseconds, is formatted with the default
            // locale's date-time style.
            SettingsLine(stringResource(R.string.catalog_synced_at, DateFormat.getDateTimeInstance().format(Date(it))))
        }
        // While a sync is running, the button is disabled and its label changes, so a second sync
        // cannot be started from here.
        val running = sync is SyncState.Running
        KtvButton(
            stringResource(if (running) R.string.sync_running else R.string.sync_now),
            Icons.Filled.Refresh,
            { catalog.startSync() },
            modifier = Modifier.width(LocalKtvDimens.current.key * 5f).height(settingsTileHeight()),
            enabled = !running,
        )
        when (val s = sync) {
            is SyncState.Running -> {
                // Progress is shown only when the total is known (above 0); with an unknown total,
                // the running state shows no progress line.
                if (s.total > 0) {
                    SettingsProgress(s.percent / 100f)
                    SettingsLine(stringResource(R.string.sync_progress_settings, s.percent, formatSpeed(s.bytesPerSec)))
                }
            }
            SyncState.NotConfigured -> SettingsLine(stringResource(R.string.sync_not_configured), error = true)
            is SyncState.Failed ->
                SettingsLine(stringResource(R.string.sync_failed, failureText(s.message, s.code)), error = true)
            else -> Unit
        }
    }
    // 連線方式：顯示用「網路」語意，不暴露 IP/URL；invite 模式不顯示。
    val app = LocalContext.current.applicationContext as CarokeApp
    val config by app.access.config.collectAsState()
    // In invite mode, the NAS route label is hidden and only the mirror status line is shown.
    val inviteOnly = config.mode == ConnectionConfig.Mode.INVITE
    SettingsCard(stringResource(R.string.settings_connection)) {
        if (!inviteOnly) {
            // A null nasRoute reads as disabled even before the effect runs. Once resolved it
            // shows LAN or remote, and it shows checking only while a route exists but the probe
            // has not returned.
            val label = when {
                // 已解析 → 內網/公網；仍未解析才是「檢查中」
                catalog.nasRoute == null -> stringResource(R.string.nas_disabled)
                nasNetwork == RouteNetwork.LAN -> stringResource(R.string.nas_lan)
                nasNetwork == RouteNetwork.REMOTE -> stringResource(R.string.nas_remote)
                else -> stringResource(R.string.nas_checking)
            }
            SettingsLine(label, false, true)
        }
        MirrorStatusLine(catalog)
    }
}

// Storage section of the settings screen: the cache usage line, the clear-cache button with
// its confirmation state, and the cleared-count notice.
@Composable
internal fun StorageSection() {
    // The plain State objects are passed to loadStorageUsage and clearCacheJob so those helpers
    // can write usage, limit and the cleared count back into this composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val usage = remember { mutableStateOf<CacheUsage?>(null) }
    val limit = remember { mutableLongStateOf(0L) }
    val confirming = remember { mutableStateOf(false) }
    val clearedCount = remember { mutableStateOf<Int?>(null) }

    // Usage and limit are loaded once on entry, off the main thread. Until then usage is null,
    // which hides the usage line and disables the clear button.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadStorageUsage(context, limit, usage) }
    }
    // 二次確認 4 秒後自動取消
    LaunchedEffect(confirming.value) {
        // This effect is keyed on confirming.value. Entering confirm mode starts a 4-second timer
        // that cancels it. A second press sets the value to false, which restarts the effect and
        // cancels the pending delay.
        if (confirming.value) {
            delay(STORAGE_CLEAR_CONFIRM_MS)
            confirming.value = false
        }
    }

    SettingsCard(
        title = stringResource(R.string.settings_storage),
        hint = stringResource(R.string.storage_hint),
    ) {
        usage.value?.let {
            SettingsLine(
                text = stringResource(
                    R.string.storage_usage,
                    it.songs,
                    formatBytes(it.bytes),
                    formatBytes(limit.longValue),
                ),
                emphasized = true,
            )
        }
        val label = stringResource(if (confirming.value) R.string.storage_clear_confirm else R.string.storage_clear)
        // Two-press clear: the first press only enters confirm mode. A press while confirming
        // leaves that mode and launches clearCacheJob in the screen's scope. The lambda reads
        // confirming.value at click time, so remembering it keyed only on scope and context still
        // sees the latest state.
        val onClearClick: () -> Unit = remember(scope, context) {
            {
                if (confirming.value) {
                    confirming.value = false
                    scope.launch { clearCacheJob(context, clearedCount, usage) }
                } else {
                    confirming.value = true
                }
            }
        }
        // The button is enabled only when usage is loaded and reports more than zero songs, and it
        // uses the SELECTED tone while waiting for confirmation.
        KtvButton(
            text = label,
            icon = Icons.Filled.Delete,
            onClick = onClearClick,
            modifier = Modifier
                .width(LocalKtvDimens.current.key * 5f)
                .height(settingsTileHeight())
                .testTag(SETTINGS_STORAGE_CLEAR_TAG),
            enabled = (usage.value?.songs ?: 0) > 0,
            tone = if (confirming.value) BlockTone.SELECTED else BlockTone.NORMAL,
        )
        // The cleared count stays on screen after clearing until this section leaves composition.
        clearedCount.value?.let {
            SettingsLine(text = stringResource(R.string.storage_cleared, it))
        }
    }
}

/**
 * Audio/video sync section: delay readout, step buttons and slider.
 */
@Composable
internal fun AvSyncSection() {
    val context = LocalContext.current
    // PlayerSettings is created once per composition, and the delay is seeded from its stored
    // value.
    val settings = remember { PlayerSettings(context) }
    var delayMs by remember { mutableLongStateOf(settings.videoDelayMs) }
    var sliderFocused by remember { mutableStateOf(false) }
    val palette = LocalKtvSkin.current.palette
    val dimens = LocalKtvDimens.current

    // Clamps the new delay, then persists it.
    fun update(value: Long) {
        // Every change goes through VideoDelay.clampMs before it is stored and persisted, so
        // buttons, slider and keys all share the same limits.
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
            // The minus and plus buttons step by 50 ms; clampMs stops them at its bounds.
            KtvButton(
                stringResource(R.string.av_sync_less),
                null,
                { update(delayMs - AV_SYNC_STEP_MS) },
                Modifier.width(dimens.key * 2.2f).height(settingsTileHeight()),
            )
            // With a range of 0 to 1500 and 29 steps, the slider has 31 stops 50 ms apart,
            // matching AV_SYNC_STEP_MS. Dragged values are also rounded to the nearest 50, e.g.
            // 437 becomes 8.74 steps, rounds to 9, and gives 450 ms.
            Slider(
                value = delayMs.toFloat(),
                onValueChange = { update((it / AV_SYNC_STEP_MS).roundToLong() * AV_SYNC_STEP_MS) },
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
                            // Left and right are handled on KeyDown only and return true, so the
                            // slider's own key handling and focus movement do not see them. Other
                            // keys and all KeyUp events pass through.
                            when (ev.key) {
                                Key.DirectionLeft -> {
                                    update(delayMs - AV_SYNC_STEP_MS)
                                    true
                                }
                                Key.DirectionRight -> {
                                    update(delayMs + AV_SYNC_STEP_MS)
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
                { update(delayMs + AV_SYNC_STEP_MS) },
                Modifier.width(dimens.key * 2.2f).height(settingsTileHeight()),
            )
        }
    }
}

@Composable
fun KeyShiftSection() {
    val context = LocalContext.current
    val settings = remember { PlayerSettings(context) }
    // The toggle state mirrors the stored setting, and each change is written to PlayerSettings at
    // once.
    var reset by remember { mutableStateOf(settings.keyResetEachSong) }
    SettingsCard(stringResource(R.string.settings_key_shift)) {
        ToggleTile(
            stringResource(R.string.settings_key_reset),
            stringResource(R.string.settings_key_reset_hint),
            reset,
        ) { checked ->
            reset = checked
            settings.keyResetEachSong = checked
        }
    }
}

// ===== Mirror status — reachability + which network path =====================

/** Polls the mirror's health every two seconds while this line is on screen. */
@Composable
private fun MirrorStatusLine(repository: CatalogRepository) {
    // The route is read during composition, but the polling effect starts once per entry with the
    // route seen then. With no route, no polling runs and the text reads as disabled.
    val route = repository.mirrorRoute
    var ui by remember { mutableStateOf<MirrorUi>(MirrorUi.Checking) }
    LaunchedEffect(Unit) {
        if (route == null) return@LaunchedEffect
        while (true) {
            // A null health value breaks the loop without assigning, so the last status stays on
            // screen. A CatalogException marks the mirror unreachable and polling continues, with
            // 2000 ms between calls until the line leaves composition.
            ui = try {
                // A null health stops the polling.
                val health = repository.mirrorHealth() ?: break
                MirrorUi.Reachable(health, route.network)
            } catch (e: CatalogException) {
                MirrorUi.Unreachable
            }
            delay(2000)
        }
    }
    // The network label is LAN only for a reachable LAN route; it is used only in the two
    // reachable branches below.
    val netLabel = stringResource(
        if ((ui as? MirrorUi.Reachable)?.network == RouteNetwork.LAN) R.string.network_lan
        else R.string.network_remote
    )
    // The line is shown as a warning when the mirror is unreachable, or when it is reachable but
    // reports songs as not writable.
    val warn = ui == MirrorUi.Unreachable || (ui as? MirrorUi.Reachable)?.health?.songsWritable == false
    // The checks run in order, so a null route always reads as disabled. A reachable, writable
    // mirror reads OK with its network, a reachable but read-only one reads not writable, and any
    // other state reads checking.
    val text = when {
        route == null -> stringResource(R.string.mirror_disabled)
        ui is MirrorUi.Reachable && (ui as MirrorUi.Reachable).health.songsWritable ->
            stringResource(R.string.mirror_ok, netLabel)
        ui is MirrorUi.Reachable -> stringResource(R.string.mirror_not_writable, netLabel)
        ui == MirrorUi.Unreachable -> stringResource(R.string.mirror_unreachable)
        else -> stringResource(R.string.mirror_checking)
    }
    SettingsLine(text, error = warn)

    // Job lines below the status, shown only while the mirror is reachable and reports jobs.
    val jobs = (ui as? MirrorUi.Reachable)?.health?.jobs.orEmpty()
    // Jobs are taken only from a reachable health result, so they disappear as soon as the status
    // is no longer reachable.
    if (jobs.isNotEmpty()) {
        MirrorJobs(repository, jobs)
    }
}

// Background transfer jobs with progress and speed, song names resolved
// from the catalog.
@Composable
private fun MirrorJobs(repository: CatalogRepository, list: List<MirrorClient.Status>) {
    val numbers = list.mapNotNull { it.songNumber }
    val names = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The effect reruns when the set of song numbers changes, by list equality. It looks up only
    // numbers not yet named and merges the results into the existing map. A song the repository
    // does not know is shown by its number.
    LaunchedEffect(numbers) {
        val known = names.value
        val missing = numbers.filter { it !in names.value }
        val fetched = missing.associateWith { n ->
            repository.song(n)?.let { "${it.name} - ${it.singer}" } ?: n
        }
        names.value = known + fetched
    }
    Spacer(Modifier.height(4.dp))
    Text(
        stringResource(R.string.mirror_jobs_title),
        color = LocalKtvSkin.current.palette.cardText,
        style = settingsLabelStyle().copy(fontWeight = FontWeight.Bold),
    )
    val queued = stringResource(R.string.mirror_job_queued)
    val accent = LocalKtvSkin.current.palette.list.accent2
    // Each job line joins whichever parts exist with a middle dot: the name or number, the percent
    // or the queued text, and the formatted speed. A job with percent 40 and a speed shows all
    // three, while a job with none of them gives an empty line.
    list.forEach { job ->
        val song = job.songNumber?.let { names.value[it] ?: it }
        val pct = job.percent?.let { "$it%" } ?: if (job.state == "queued") queued else null
        val speed = job.speedBytesPerSec?.let { formatSpeed(it) }
        val line = listOfNotNull(song, pct, speed).joinToString("・")
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A 6dp accent dot marks each job line.
            Spacer(Modifier.size(6.dp).drawBehind { drawCircle(accent) })
            SettingsLine(line)
        }
    }
}
