/*
 * Chooses the app's root UI from the container size: either the classic tabbed layout or the
 * karaoke layout. The layout choice, skin and song-list style are each read once from their
 * settings holder into Compose state. Each change callback writes the holder first and then the
 * state, so the tree recomposes, and a layout change may also recreate the Activity. The content
 * script comes from the configuration's first locale and is pushed into playback. The classic
 * branch builds its own tab, focus and snackbar state and hands it to ClassicScaffold under
 * composition locals; the karaoke branch wraps playback in a KtvPlaybackUi for KtvRoot.
 */
package com.pelsatia.caroke.ui

import android.app.Activity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.os.ConfigurationCompat
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.contentScriptFor
import com.pelsatia.caroke.catalog.display
import com.pelsatia.caroke.queue.QueuePlayback
import com.pelsatia.caroke.remote.RemoteControls
import com.pelsatia.caroke.ui.ktv.KtvPlaybackUi
import com.pelsatia.caroke.ui.ktv.KtvRoot
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.KtvSkinSettings
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LayoutRules
import com.pelsatia.caroke.ui.ktv.LayoutSettings
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.LocalQueueMarks
import com.pelsatia.caroke.ui.ktv.RemoteOverlay
import com.pelsatia.caroke.ui.ktv.LocalSongListStyle
import com.pelsatia.caroke.ui.ktv.SongListStyle
import com.pelsatia.caroke.ui.ktv.UiLayout
import com.pelsatia.caroke.ui.ktv.queueMarks
import com.pelsatia.caroke.zh.ZhConverter
import java.util.Locale

/**
 * App 的根：依容器尺寸經 [LayoutRules.resolve] 決定採用經典版（[ClassicRoot]）或卡拉ok版（[KtvRoot]）。
 *
 * 版型（[LayoutChoice]）手動切換並記住於 [LayoutSettings]。版型改變時經 [UiScale.needsRecreate] 判斷是否要 `Activity.recreate()`。
 */
@Composable
fun CarokeRoot(
    catalog: CatalogRepository,
    zh: ZhConverter,
    playback: QueuePlayback,
    onChangeInvite: () -> Unit = {},
    remote: RemoteControls? = null,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The holder is remembered so one instance lives across recompositions; choice is seeded from
    // it only on first composition.
    val layoutSettings = remember { LayoutSettings(context) }
    var choice by remember { mutableStateOf(layoutSettings.choice) }
    // The setting is persisted before recreate() so that the rebuilt Activity seeds choice with
    // the new value; a non-Activity context skips recreation silently through the as? cast.
    val onLayoutChange: (LayoutChoice) -> Unit = { newChoice ->
        layoutSettings.choice = newChoice
        choice = newChoice
        // 只有 needsRecreate 的版型才重建 Activity；其餘只重組。
        if (UiScale.needsRecreate(newChoice)) (context as? Activity)?.recreate()
    }
    // 皮膚（記住於 [KtvSkinSettings]）——不依版型，只改外觀。
    val skinSettings = remember { KtvSkinSettings(context) }
    var skin by remember { mutableStateOf(skinSettings.skin) }
    // Same write-holder-then-state order as the layout callback, but without any recreation.
    val onSkinChange: (KtvSkin) -> Unit = { newSkin ->
        skinSettings.skin = newSkin
        skin = newSkin
    }
    // 歌單式樣（記住於 [KtvSkinSettings]），不依版型／skin。
    var songStyle by remember { mutableStateOf(skinSettings.songStyle) }
    // Song style lives in the same KtvSkinSettings instance as the skin, so both are persisted
    // together.
    val onSongStyleChange: (SongListStyle) -> Unit = { newStyle ->
        skinSettings.songStyle = newStyle
        songStyle = newStyle
    }

    // 內容字體沿 app locale；locale 變更時重新設定
    val script = contentScriptFor(ConfigurationCompat.getLocales(configuration).get(0) ?: Locale.getDefault())
    // Keyed on script, so the assignment runs after the first composition and again only when the
    // locale maps to a different script, never during composition itself.
    LaunchedEffect(script) {
        playback.script = script
    }
    // The TV flag comes from uiMode and is one of the inputs LayoutRules uses alongside the size.
    val isTv = UiScale.isTelevision(configuration.uiMode)

    // 依容器尺寸決定版型。
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth and maxHeight are Dp; value.toInt() truncates, so 599.7dp becomes 599. Because
        // this re-runs whenever the constraints change, a resize or rotation can switch layouts
        // without recreating the Activity.
        val layout = LayoutRules.resolve(choice, maxWidth.value.toInt(), maxHeight.value.toInt(), isTv)

        // In the classic branch the overlay is drawn after ClassicRoot in the same box, so it sits
        // above it.
        if (layout == UiLayout.CLASSIC) {
            ClassicRoot(
                catalog, zh, playback, choice, onLayoutChange, skin, onSkinChange, songStyle, onSongStyleChange,
                onChangeInvite, remote,
            )
            // 經典版也掛上遙控 UI，套用目前 skin。
            if (remote != null) {
                // The overlay is outside ClassicRoot's own providers, so the skin has to be
                // provided again here for it to match.
                CompositionLocalProvider(LocalKtvSkin provides skin) {
                    ClassicRemoteOverlay(remote)
                }
            }
        } else {
            // Built once per playback instance; transferStats is passed as a function reference,
            // so stats are fetched on demand rather than captured at construction.
            val ktvPlayback = remember(playback) {
                KtvPlaybackUi(
                    player = playback.player,
                    loadStatus = playback.loadStatus,
                    source = playback.currentSource,
                    transferStats = playback::transferStats,
                )
            }
            // The settings-page lambda ignores its argument and captures the current choice, skin
            // and style, so it reflects the latest values after each recomposition; remote?.ui
            // passes null when there is no remote.
            KtvRoot(
                catalog, zh, script,
                playback.controller, ktvPlayback, layout,
                { _ ->
                    KtvSettingsPage(
                        catalog, onLayoutChange, onSkinChange, onSongStyleChange, remote, onChangeInvite,
                        choice, skin, songStyle,
                    )
                },
                skin = skin,
                style = songStyle,
                remote = remote?.ui,
            )
        }
    }
}

/** 經典版：分頁、播放器、snackbar 與焦點還原。 */
@Composable
private fun ClassicRoot(
    catalog: CatalogRepository,
    zh: ZhConverter,
    playback: QueuePlayback,
    layoutChoice: LayoutChoice,
    onLayoutChange: (LayoutChoice) -> Unit,
    skin: KtvSkin,
    onSkinChange: (KtvSkin) -> Unit,
    songStyle: SongListStyle,
    onSongStyleChange: (SongListStyle) -> Unit,
    onChangeInvite: () -> Unit,
    remote: RemoteControls?,
) {
    val view = LocalView.current
    // rememberSaveable keeps the tab and player visibility across configuration changes and the
    // Activity recreation triggered by a layout change.
    val tab = rememberSaveable { mutableStateOf(Tab.SONGS) }
    val showPlayer = rememberSaveable { mutableStateOf(false) }
    val queue = playback.controller
    val state = queue.state.collectAsState()
    val loadStatus = playback.loadStatus.collectAsState()
    // Reading .value here subscribes this composable to the source flow; fromCloud is true only
    // when the source string equals "service".
    val fromCloud = playback.currentSource.collectAsState().value == "service"
    val configuration = LocalConfiguration.current
    // The script is derived the same way as in CarokeRoot, from the first configuration locale
    // with the JVM default as fallback.
    val script = contentScriptFor(ConfigurationCompat.getLocales(configuration).get(0) ?: Locale.getDefault())
    // The display lambda is rebuilt only when zh or script changes, so children receive a stable
    // function between recompositions.
    val displaySong: (Song) -> Song = remember(zh, script) { { song -> zh.display(song, script) } }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // 寬螢幕
    val wide = configuration.screenWidthDp >= 600
    val search = rememberSongSearch()
    val lastPicked = rememberSaveable { mutableStateOf<String?>(null) }
    // The focus requesters are remembered so that the same instances persist across recompositions
    // and can be requested later.
    val pickedFocus = remember { FocusRequester() }
    val queueFocus = remember { FocusRequester() }
    val railFocus = remember { FocusRequester() }
    val snackbarFocused = remember { mutableStateOf(false) }
    val playerFocusSignal = remember { mutableIntStateOf(0) }

    // The flag is set when a snackbar gains focus and cleared only by showPickedSnackbar, so focus
    // can return after a pick (see [snackbarHostContent]).
    val snackbarHostLambda = remember(snackbar, snackbarFocused) { SnackbarHostLambda(snackbar, snackbarFocused) }
    // This adapts the remembered host object to the composable function type the scaffold expects.
    val snackbarHost: @Composable (Modifier) -> Unit = { modifier -> snackbarHostLambda(modifier) }
    // The chain fills the screen, insets by the safe drawing area, then wraps content height
    // aligned to the bottom, so overlays hug the lower edge inside the insets.
    val overlayHost = Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .wrapContentHeight(Alignment.Bottom)
    // Marks are recomputed only when the queue value changes by equality, not on every emission of
    // the state.
    val marks = remember(state.value.queue) { queueMarks(state.value.queue) }
    val history = queue.history.collectAsState()

    // The list style is resolved against the current skin at the point it is provided, so a skin
    // change alone also changes the effective style.
    CompositionLocalProvider(
        LocalQueueMarks provides marks,
        LocalKtvSkin provides skin,
        LocalSongListStyle provides songStyle.resolve(skin),
    ) {
        Surface(Modifier.fillMaxSize()) {
            ClassicScaffold(
                playback = playback,
                display = displaySong,
                context = context,
                fromCloud = fromCloud,
                catalog = catalog,
                queue = queue,
                showPlayer = showPlayer,
                snackbarHost = snackbarHost,
                overlayHost = overlayHost,
                lastPicked = lastPicked,
                scope = scope,
                tab = tab,
                search = search,
                wide = wide,
                queueState = state,
                loadStatus = loadStatus,
                playerFocusSignal = playerFocusSignal,
                snackbar = snackbar,
                snackbarFocused = snackbarFocused,
                pickedFocus = pickedFocus,
                railFocus = railFocus,
                zh = zh,
                script = script,
                layoutChoice = layoutChoice,
                onLayoutChange = onLayoutChange,
                skin = skin,
                onSkinChange = onSkinChange,
                songStyle = songStyle,
                onSongStyleChange = onSongStyleChange,
                remote = remote,
                onChangeInvite = onChangeInvite,
                queueFocus = queueFocus,
                history = history,
                view = view,
            )
        }
    }
}

/** 經典版上的遙控疊層：跑馬燈、音效動畫與（擺放於首頁時的）連線 QR。 */
@Composable
private fun ClassicRemoteOverlay(remote: RemoteControls) {
    // Uses the full-size form of the overlay, with the QR shown, unlike the compact mode the
    // parameter allows.
    RemoteOverlay(remote.ui, compact = false, showQr = true)
}

/** 卡拉ok版的設定頁：與經典版同一個 [SettingsScreen]。 */
@Composable
private fun KtvSettingsPage(
    catalog: CatalogRepository,
    onLayoutChange: (LayoutChoice) -> Unit,
    onSkinChange: (KtvSkin) -> Unit,
    onSongStyleChange: (SongListStyle) -> Unit,
    remote: RemoteControls?,
    onChangeInvite: () -> Unit,
    choice: LayoutChoice,
    skin: KtvSkin,
    songStyle: SongListStyle,
) {
    // The same settings screen is reused for both layouts; remote and onChangeInvite are passed by
    // name after the positional arguments.
    SettingsScreen(
        catalog, choice, onLayoutChange, skin, onSkinChange, songStyle, onSongStyleChange,
        remote = remote,
        onChangeInvite = onChangeInvite,
    )
}
