/*
 * Hosts the KTV screen shared by phone and car layouts. A saveable stack of page entries drives
 * navigation, and the top entry decides which page shows and where focus returns. Queue, history
 * and playback flows are collected and bundled with navigation, request and transport callbacks
 * into a KtvContext, which goes to KtvRootContent. Fullscreen is saveable state. It is turned on
 * only while the queue is not idle and turned off once the queue has no current song. Toasts come
 * from request results, remote tvToasts and catalog additions, and the car layout hides the system
 * bars while composed.
 */
package com.pelsatia.caroke.ui.ktv

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.display
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.queue.LoadStatus
import com.pelsatia.caroke.queue.QueueController
import com.pelsatia.caroke.queue.RequestResult
import com.pelsatia.caroke.queue.TransportAction
import com.pelsatia.caroke.remote.RemoteUiState
import com.pelsatia.caroke.ui.queuedText
import com.pelsatia.caroke.ui.rememberSongSearch
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter
import kotlinx.coroutines.delay

internal const val BAR_QUEUE = "bar:queue"
internal const val BAR_SEARCH = "bar:search"
internal const val BAR_SETTINGS = "bar:settings"
/**
 * When entering fullscreen, this key is stored as the top entry's focusKey, so focus restoration
 * targets the component registered under it through focusFor.
 */
internal const val VIDEO_KEY = "video"

/**
 * KTV（手機 / 車機共用）互動骨架：子頁堆疊＋返回上一層、播放器可切全螢幕；車機版隱藏系統列。
 *
 * 歌手 filter 以 [rememberSaveable] 保存於此層，分頁切換或返回時能恢復。
 */
@Composable
fun KtvRoot(
    catalog: CatalogRepository,
    zh: ZhConverter,
    script: Script,
    controller: QueueController,
    playback: KtvPlaybackUi,
    layout: UiLayout,
    settings: @Composable (Modifier) -> Unit,
    pages: List<KtvPage> = listOf(KtvPage.Home),
    initialFullscreen: Boolean = false,
    skin: KtvSkin = KtvSkin.DEFAULT,
    style: SongListStyle = SongListStyle.DEFAULT,
    // 遙控 UI 狀態（手機無遙控、傳 null）；其 tvToasts 在此收集並以 toast 顯示。
    remote: RemoteUiState? = null,
) {
    val stack =
        rememberSaveable(saver = stackSaver()) {
            // Only the first composition uses pages. Later the stack comes back from stackSaver,
            // so changing pages after that has no effect on the stack.
            mutableStateListOf<KtvEntry>().apply { addAll(pages.map { KtvEntry(it) }) }
        }
    // 播放器是否全螢幕；初值取 [initialFullscreen]。
    var fullscreen by rememberSaveable { mutableStateOf(initialFullscreen) }
    val queueState by controller.state.collectAsState()
    val history by controller.history.collectAsState()
    val loadStatus by playback.loadStatus.collectAsState()
    // Only the exact source value "service" counts as cloud playback; any other value, null
    // included, gives false.
    val fromCloud = playback.source.collectAsState().value == "service"
    val paused = rememberPaused(playback.player)
    val search = rememberSongSearch()
    val lengthSearch = rememberSongSearch()
    // 歌手 filter 跨分頁切換／返回保留。
    val filter = rememberSaveable(saver = KtvSingerFilter.Saver) { KtvSingerFilter(null, null, "") }
    val ktvToast = rememberKtvToast()
    val context = LocalContext.current
    // Recomputed only when the queue value changes, not on every recomposition.
    val marks = remember(queueState.queue) { queueMarks(queueState.queue) }
    // The stack is a snapshot list, so a push or pop recomposes and changes entry. That restarts
    // the focus effect and rebuilds the callbacks keyed on entry.
    val entry = stack.last()

    fun notify(message: String) {
        ktvToast.show(message)
    }

    // 浮動控制列的播放操作。
    val transport =
        remember(controller) {
            // Arguments are positional, so their order must match the KtvTransport constructor.
            // The key reset is a setKeyShift(0) call rather than a shift.
            KtvTransport(
                controller::toggleVocal,
                { controller.handle(TransportAction.TOGGLE_PAUSE) },
                controller::skip,
                controller::restart,
                controller::shiftKey,
                { controller.setKeyShift(0) }, // Key 歸零
            )
        }
    // 點歌；排入佇列時提示位置。
    val onRequest: (Song) -> Unit =
        remember(controller, ktvToast, zh, script, context) {
            { song ->
                val name = zh.display(song, script).title
                // Started plays at once with no toast. For Queued, startedQueue picks between the
                // two strings, and the display title and queue position fill the format.
                when (val result = controller.request(song)) {
                    // 立即開播，不提示。
                    RequestResult.Started -> Unit
                    is RequestResult.Queued ->
                        notify(
                            context.getString(
                                if (result.startedQueue) R.string.queue_added_started else R.string.queue_added,
                                name,
                                result.position,
                            ),
                        )
                }
            }
        }
    // 插到下一首並提示。
    val onInsert: (Song) -> Unit =
        remember(controller, ktvToast, context, zh, script) {
            { song ->
                controller.insertNext(song)
                // The title converts the song through zh for the chosen script, so the toast
                // matches the displayed text rather than the raw title.
                val name = zh.display(song, script).title
                notify(context.getString(R.string.ktv_inserted, name))
            }
        }
    // 焦點：restoreFocus 回到 entry.focusKey 記下的元件；initialFocus／backFocus 為後備。
    val restoreFocus = remember { FocusRequester() }
    val initialFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }
    // 換頁或離開全螢幕後重新取得焦點：等兩幀與 100ms 讓節點附著，再依序試 restoreFocus → initialFocus → backFocus。
    LaunchedEffect(entry, fullscreen) {
        /** 有限嘗試 requestFocus（節點剛 attach 不一定立刻可聚焦）；成功回 true。 */
        suspend fun tryFocus(
            requester: FocusRequester,
            times: Int,
        ): Boolean {
            // requestFocus can throw while the target node is not attached yet. runCatching turns
            // that into a retry after 50 ms, so 20 tries wait up to about one second before giving
            // up.
            repeat(times) {
                val ok = runCatching { requester.requestFocus() }.isSuccess
                if (ok) return true
                delay(50)
            }
            return false
        }

        // No restoration while fullscreen. When fullscreen turns false the effect restarts with
        // the new key and runs the whole sequence.
        if (fullscreen) return@LaunchedEffect
        withFrameNanos {}; withFrameNanos {}; delay(100)
        // restoreFocus is attached only to the component whose key matches entry.focusKey, so it
        // is tried only when a key was recorded. initialFocus gets 10 tries and backFocus a single
        // one.
        if (entry.focusKey != null && tryFocus(restoreFocus, 20)) return@LaunchedEffect
        if (tryFocus(initialFocus, 10)) return@LaunchedEffect
        tryFocus(backFocus, 1)
    }

    fun push(page: KtvPage) {
        stack.add(KtvEntry(page))
    }

    // Compares each key with focusKey as it is when the modifier is built, attaching restoreFocus
    // to at most the matching component.
    val focusFor: (String) -> Modifier =
        remember(entry) {
            { key -> if (key == entry.focusKey) Modifier.focusRequester(restoreFocus) else Modifier }
        }
    // 進下層：記下目前焦點元件再推入新頁。
    val onOpen: (String, KtvPage) -> Unit =
        remember(entry, stack) {
            { key, page ->
                entry.focusKey = key
                // The key is written to the entry being left before pushing. After Back pops the
                // new page, that entry is on top again, and the focus effect can return to the
                // component that opened it.
                push(page)
            }
        }
    // 切分頁：回到根頁後推入新分頁（同頁不動作）。
    val onSwitch: (String, KtvPage) -> Unit =
        remember(entry, stack) {
            { key, page ->
                if (entry.page != page) {
                    // Pops down to the root, then records the key on the root. For example, stack
                    // [Home, A, B] switching to C becomes [Home, C], and Back then lands on Home
                    // with focus on the tab used. Only the top page is compared, so switching to a
                    // page buried lower still rebuilds.
                    while (stack.size > 1) stack.removeAt(stack.lastIndex)
                    stack.last().focusKey = key
                    push(page)
                }
            }
        }
    // The root entry is never popped; at size 1 Back does nothing.
    val onBack: () -> Unit =
        remember(stack) {
            { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
        }
    // 有歌時才進全螢幕；返回時焦點回到影片。
    val onFullscreen: () -> Unit =
        remember(entry) {
            {
                // With an idle queue the call is ignored. Otherwise VIDEO_KEY is recorded so that
                // leaving fullscreen puts focus back on the video.
                if (!queueState.queue.isIdle) {
                    entry.focusKey = VIDEO_KEY
                    fullscreen = true
                }
            }
        }
    // Catalog rows go through the same request and insert paths, including their toasts, after
    // conversion to Song.
    val onRequestCatalog: (CatalogSong) -> Unit = remember(onRequest) { { onRequest(it.toSong()) } }
    val onInsertCatalog: (CatalogSong) -> Unit = remember(onInsert) { { onInsert(it.toSong()) } }
    val requestedBy: (String, String) -> String =
        remember(context) {
            { singer, by -> context.getString(R.string.queue_requested_by, singer, by) }
        }
    // Rebuilt on every recomposition. The depth argument is stack.size - 1, so it is 0 on the root
    // page.
    val ktv =
        KtvContext(
            catalog,
            zh,
            script,
            queueState,
            history,
            marks,
            playback,
            paused,
            transport,
            entry,
            stack.size - 1,
            search,
            lengthSearch,
            filter,
            focusFor,
            initialFocus,
            backFocus,
            onOpen,
            onSwitch,
            onBack,
            onFullscreen,
            onRequestCatalog,
            onInsertCatalog,
            onRequest,
            onInsert,
            controller::moveToNext,
            controller::remove,
            controller::removeHistory,
            controller::clearHistory,
            settings,
            requestedBy,
        )
    // 遙控端送來的 TV 提示。
    LaunchedEffect(remote) { remote?.tvToasts?.collect { ktvToast.show(it) } }
    // 歌庫新增歌曲的提示。
    LaunchedEffect(catalog) {
        // The count from addedNews fills the toast format. Collection restarts only if the catalog
        // instance changes.
        catalog.addedNews.collect { count -> ktvToast.show(context.getString(R.string.catalog_added_toast, count)) }
    }
    // 佇列沒有目前歌曲時退出全螢幕。
    val nowCurrent = queueState.queue.current
    // Keyed on a boolean, so the effect reruns only when current switches between null and a song,
    // not on each song change.
    LaunchedEffect(nowCurrent == null) {
        if (nowCurrent == null) fullscreen = false
    }
    CompositionLocalProvider(
        LocalKtvDimens provides KtvDimens.of(layout),
        LocalKtvSkin provides skin,
        LocalSongListStyle provides style.resolve(skin),
    ) {
        // 車機沉浸：隱藏系統列；手機不動 system bar。
        if (layout == UiLayout.KTV_CAR) ImmersiveSystemBars()
        // Read after the provider above, so the palette comes from the skin passed in. Car uses
        // the night base colour and phone the normal base.
        val ktvColors = LocalKtvSkin.current.palette
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = if (layout == UiLayout.KTV_CAR) ktvColors.nightBase else ktvColors.base,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            // The fullscreen setter is passed down so content can leave fullscreen, for example on
            // back from the video.
            KtvRootContent(
                isCar = layout == UiLayout.KTV_CAR,
                current = nowCurrent,
                ktv = ktv,
                context = context,
                fromCloud = fromCloud,
                catalog = catalog,
                fullscreen = fullscreen,
                onFullscreenChange = { fullscreen = it },
                stack = stack,
                remote = remote,
                ktvToast = ktvToast,
                queueState = queueState,
                loadStatus = loadStatus,
            )
        }
    }
}

/**
 * 車機沉浸：隱藏狀態列/導航列；[WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE]
 * 滑動才短暫顯示；離開時恢復。
 */
@Composable
private fun ImmersiveSystemBars() {
    // This is called only while layout is the car layout. Switching away disposes the effect, and
    // the bars reappear through onDispose.
    val view = LocalView.current
    DisposableEffect(view) {
        val window = view.context.findActivity()?.window
        // With no Activity found in the context chain, controller stays null and every call below
        // is skipped.
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}

/** 播放載入狀態文字（Loading／Failed；Idle → null）。 */
internal fun statusText(
    status: LoadStatus,
    context: android.content.Context,
): String? =
    when (status) {
        is LoadStatus.Loading -> queuedText(status.ahead, context) ?: context.getString(R.string.player_loading)
        is LoadStatus.Failed -> context.getString(R.string.player_failed, status.message)
        // Loading first tries the queued text built from the ahead count and falls back to the
        // generic loading string. Failed embeds the message, and Idle shows nothing.
        LoadStatus.Idle -> null
    }

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity appears. It returns null for
 * a plain Context, and tailrec keeps the recursion flat.
 */
private tailrec fun android.content.Context.findActivity(): android.app.Activity? =
    when (this) {
        is android.app.Activity -> this
        is android.content.ContextWrapper -> baseContext.findActivity()
        else -> null
    }

/**
 * KTV 子頁堆疊跨設定變更保存：只存頁 key；還原時丟棄無法解析的 key，全空則回首頁。
 */
private fun stackSaver() =
    listSaver<SnapshotStateList<KtvEntry>, Any>(
        save = { stack -> stack.mapNotNull { entry -> KtvPage.key(entry.page) } },
        restore = { keys ->
            val pages = keys.mapNotNull { KtvPage.fromKey(it as String) }.ifEmpty { listOf(KtvPage.Home) }
            mutableStateListOf<KtvEntry>().apply { pages.forEach { add(KtvEntry(it)) } }
        },
    )
