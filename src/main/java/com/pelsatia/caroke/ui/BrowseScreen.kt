/*
 * Builds the phone browse screen, in which a row of section chips picks a grid or list, and
 * picking a singer, playlist or language card sets `detail`, which swaps the chips for a header
 * and that group's songs until Back clears it. Each list is loaded from the CatalogRepository in a
 * produceState keyed on the song count, the catalog revision, the playlist kind or the singer
 * filter, so it reloads when these change. A null result means still loading and draws nothing.
 * Scroll states and the key of the opened card are held in BrowseScreen so focus can return to
 * that card. The caller supplies the history, and clearing it needs a second press before a
 * timeout.
 */
package com.pelsatia.caroke.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalDensity
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.BrowseFeatures
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.PlaylistKind
import com.pelsatia.caroke.catalog.Singer
import com.pelsatia.caroke.catalog.SingerImages
import com.pelsatia.caroke.catalog.SingerQuery
import com.pelsatia.caroke.catalog.SingerRegion
import com.pelsatia.caroke.catalog.SingerType
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.SyncState
import com.pelsatia.caroke.catalog.TitleLengthGroup
import com.pelsatia.caroke.catalog.display
import com.pelsatia.caroke.catalog.toCatalogSong
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.ui.ktv.LabelTile
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.PlaylistTile
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter
import kotlinx.coroutines.delay

/**
 * How long the history clear button stays armed after its first press; when it runs out the button
 * reverts and the next press only arms again.
 */
private const val CLEAR_CONFIRM_MS = 4000L

/**
 * The phone KTV browse home: a chip row of sections, then a list of the chosen
 * section; picking a singer / theme / language drills into that group's songs (with a
 * back bar). Uses the catalog's data ([CatalogRepository]) + the phone KTV song list
 * ([PhoneSongList]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BrowseScreen(
    catalog: CatalogRepository,
    zh: ZhConverter,
    script: Script,
    onPick: (CatalogSong) -> Unit,
    modifier: Modifier = Modifier,
    onAdd: (CatalogSong) -> Unit = {},
    history: List<Song> = emptyList(),
    onClearHistory: () -> Unit = {},
    onOpenTitleLength: (Int?) -> Unit = {}, // opens the full list for a title length (null = all)
) {
    // The section is kept by rememberSaveable, but `detail` is only remembered, so a recreated
    // screen comes back to the section chips rather than an open detail.
    var section by rememberSaveable { mutableStateOf(Section.TITLES) }
    var detail by remember { mutableStateOf<Detail?>(null) }
    // Hoisted here with its own Saver so the region, type and search text survive leaving the
    // singer section and recreation.
    val filter = rememberSaveable(saver = SingerFilter.Saver) { SingerFilter() }

    // One scroll state per section's grid, hoisted here so each position survives tab
    // switches and opening a detail.
    val singerGrid = rememberLazyGridState()
    val themeGrid = rememberLazyGridState()
    val chartGrid = rememberLazyGridState()
    val lengthGrid = rememberLazyGridState()
    val languageGrid = rememberLazyGridState()

    // Key of the card last opened, so focus can return to it after Back.
    var opened by remember { mutableStateOf<String?>(null) }
    // Focus targets: the back chip in the detail header, the opened card in a grid and
    // the selected section chip.
    val backFocus = remember { FocusRequester() }
    val openedFocus = remember { FocusRequester() }
    val sectionFocus = remember { FocusRequester() }

    // On entering or leaving a detail, wait for layout, then focus the back chip, else the
    // card last opened (retrying while its grid composes), else the section chip.
    LaunchedEffect(detail == null) {
        // Two frames plus a short delay let the newly shown content compose and attach its focus
        // requesters; requestFocus on a requester that is not attached fails, hence every call is
        // wrapped in runCatching.
        repeat(2) { withFrameNanos {} }
        delay(100)
        if (detail != null) {
            runCatching { backFocus.requestFocus() }
            return@LaunchedEffect
        }
        // Nothing opened yet: leave focus where it is.
        if (opened == null) return@LaunchedEffect
        // openedFocus is attached only while the card whose key equals `opened` is composed in a
        // lazy grid, so early requests fail until the grid lays it out; 20 tries 50 ms apart give
        // about one more second before falling back to the section chip.
        repeat(20) {
            val focused = runCatching { openedFocus.requestFocus() }.isSuccess
            if (focused) return@LaunchedEffect
            delay(50)
        }
        runCatching { sectionFocus.requestFocus() }
    }

    // Which sections the catalog source can fill; re-probed when the song count or the
    // catalog revision changes. NONE until the probe answers.
    val songCount by catalog.songCount.collectAsState()
    val catalogRevision by catalog.catalogRevision.collectAsState()
    val syncState by catalog.syncState.collectAsState()
    // Relaunched whenever the song count or the catalog revision changes, so the section
    // availability below follows catalog updates.
    val features by produceState(BrowseFeatures.NONE, songCount, catalogRevision) {
        value = catalog.browseFeatures()
    }
    // Converts display text to the chosen script; the lambda is rebuilt on each composition, so a
    // script change reaches every browser on the next recomposition.
    val convert: (String) -> String = { zh.convert(it, script) }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The `?:` branch runs only when `detail` is null, because the let block ends in a
        // Unit-returning call and never yields null.
        detail?.let { current ->
            BackHandler { detail = null }
            val title = convert(current.title)
            val singerImages = catalog.singerImages
            DetailHeader(current, title, singerImages, Modifier.focusRequester(backFocus)) { detail = null }
            // Relaunched for each new detail; SongGrid draws nothing while the value is null.
            val songs by produceState<List<CatalogSong>?>(null, current) {
                value = when (current) {
                    is Detail.OfSinger -> catalog.singerSongs(current.singer.number)
                    is Detail.OfPlaylist -> catalog.playlistSongs(current.playlist)
                    is Detail.OfLanguage -> catalog.languageSongs(current.language)
                }
            }
            SongGrid(songs, zh, script, onPick, onAdd)
        } ?: run {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the selected chip carries sectionFocus, so the fallback focus after Back
                // lands on the current section.
                for (s in Section.entries) {
                    PhoneChip(
                        stringResource(s.label),
                        section == s,
                        { section = s },
                        if (section == s) Modifier.focusRequester(sectionFocus) else Modifier,
                    )
                }
            }
            // Exhaustive over Section, so a new section entry must be given an availability rule
            // here.
            val available = when (section) {
                Section.SINGERS -> features.singers
                Section.THEMES, Section.CHARTS -> features.playlists
                Section.NEW -> features.newSongs
                // Title lengths, languages and the local history are always available.
                Section.TITLES, Section.LANGUAGES, Section.HISTORY -> true
            }
            if (!available) {
                // The source can't fill this section: say why instead of showing an empty list.
                Text(
                    stringResource(
                        when {
                            // The order matters: a running sync wins over the empty-catalog
                            // message, and a null song count counts as 0, so an unknown count also
                            // asks for a sync.
                            syncState is SyncState.Running -> R.string.browse_catalog_updating
                            (songCount ?: 0) == 0 -> R.string.sync_needed
                            else -> R.string.browse_update_service
                        },
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else when (section) {
                // focusOn attaches openedFocus only to the card whose key matches `opened`; `open`
                // stores that key before setting the detail, so the key is already there when the
                // card comes back after Back.
                Section.SINGERS -> SingerBrowser(catalog, convert, filter, singerGrid, focusOn(opened, openedFocus), { singer ->
                    open({ opened = it }, { detail = it }, singerKey(singer), Detail.OfSinger(singer))
                })
                Section.THEMES -> PlaylistBrowser(catalog, PlaylistKind.THEME, convert, themeGrid, focusOn(opened, openedFocus)) { playlist ->
                    open({ opened = it }, { detail = it }, playlistKey(playlist), Detail.OfPlaylist(playlist))
                }
                Section.CHARTS -> PlaylistBrowser(catalog, PlaylistKind.CHART, convert, chartGrid, focusOn(opened, openedFocus)) { playlist ->
                    open({ opened = it }, { detail = it }, playlistKey(playlist), Detail.OfPlaylist(playlist))
                }
                Section.NEW -> {
                    // Opening 新歌 marks the added songs as seen.
                    LaunchedEffect(Unit) { catalog.markAddedSeen() }
                    // Reloaded when the song count changes, so a sync that adds songs refreshes
                    // this list.
                    val newSongs by produceState<List<CatalogSong>?>(null, songCount) { value = catalog.newSongs() }
                    SongGrid(newSongs, zh, script, onPick, onAdd)
                }
                // The song count doubles as the reload key and as the count shown on the
                // all-titles tile.
                Section.TITLES -> TitleLengthBrowser(catalog, songCount, lengthGrid, onOpenTitleLength)
                Section.LANGUAGES -> LanguageBrowser(catalog, songCount, convert, languageGrid, focusOn(opened, openedFocus)) { language ->
                    open({ opened = it }, { detail = it }, languageKey(language), Detail.OfLanguage(language))
                }
                // History comes from the caller, not from the catalog, which is why this section
                // is always available.
                Section.HISTORY -> HistoryList(history, zh, script, onPick, onAdd, onClearHistory)
            }
        }
    }
}

/** Records [key] as the opened card, then shows [target]. */
private fun open(
    focus: (String) -> Unit,
    show: (Detail) -> Unit,
    key: String,
    target: Detail,
) { focus(key); show(target) }

/**
 * Shows the caller's history as a song grid under a title with its size and a clear button; an
 * empty history shows only a message, with no clear button.
 */
@Composable
private fun HistoryList(
    history: List<Song>,
    converter: ZhConverter,
    script: Script,
    onPick: (CatalogSong) -> Unit,
    onAdd: (CatalogSong) -> Unit,
    onClearHistory: () -> Unit,
) {
    if (history.isEmpty()) {
        Text(
            stringResource(R.string.ktv_history_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    // Clearing the history is irreversible, so the first press only arms a timed confirm
    // (the button text swaps); a second press within the window clears it.
    var confirm by remember { mutableStateOf(false) }
    // Arming launches a timed disarm; a second press sets `confirm` to false, which cancels the
    // pending delay and calls onClearHistory. Example: press at 0 s arms it, press at 3 s clears;
    // with no second press the text reverts at 4 s.
    LaunchedEffect(confirm) { if (confirm) { delay(CLEAR_CONFIRM_MS); confirm = false } }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.ktv_history_title, history.size),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        FocusButton(stringResource(if (confirm) R.string.ktv_history_clear_confirm else R.string.ktv_history_clear), {
            if (confirm) { confirm = false; onClearHistory() } else confirm = true
        })
    }
    // History songs are mapped to CatalogSong on each composition so SongGrid and the pick/add
    // callbacks share one type with the catalog lists.
    SongGrid(history.map { it.toCatalogSong() }, converter, script, onPick, onAdd)
}

/**
 * Returns a per-key modifier factory; when `opened` is null no key matches, so no card gets the
 * requester.
 */
private fun focusOn(
    opened: String?,
    focus: FocusRequester,
): (String) -> Modifier = { if (it == opened) Modifier.focusRequester(focus) else Modifier }

/** Stable keys for the opened card — one namespace per detail kind so a singer
 *  number can never collide with a playlist kind/number (or a language name). */
private fun singerKey(singer: Singer) = "singer:${singer.number}"

private fun playlistKey(playlist: Playlist) = "playlist:${playlist.kind}:${playlist.number}"

private fun languageKey(language: String) = "language:$language"

/** Singer grid with region + type segments and a search box (with an optional
 *  on-screen keyboard). */
@Composable
private fun SingerBrowser(
    repository: CatalogRepository,
    convert: (String) -> String,
    filter: SingerFilter,
    grid: LazyGridState,
    focus: (String) -> Modifier,
    onOpen: (Singer) -> Unit,
) {
    // Reading the filter fields here makes region, type and raw text the produceState keys, so any
    // change relaunches the query.
    val region = filter.region
    val type = filter.type
    val text = filter.text
    val singers by produceState<List<Singer>?>(null, region, type, text) {
        // The stored key uses trimmed text while the relaunch key is raw. Example: "ab" to "ab "
        // reruns the query, but the key stays equal, so the grid is not scrolled to the top.
        val key = Triple(region, type, filter.text.trim())
        val page = repository.singers(SingerQuery(region, type, key.third))
        // A filter change brings the grid back to the top, or it would start at the
        // scroll position the previous list left.
        if (filter.loadedFor != null && filter.loadedFor != key) {
            grid.requestScrollToItem(0)
        }
        filter.loadedFor = key
        value = page
    }
    // OTHER is left out of the choices; index 0 is "all" and maps to null. Example: a null region
    // gives `indexOf` −1, +1 = 0, so "all" is highlighted; tapping segment 2 picks `regions[1]`,
    // and `getOrNull(-1)` at 0 gives null.
    val regions = SingerRegion.entries - SingerRegion.OTHER
    val types = SingerType.entries - SingerType.OTHER
    val allLabel = stringResource(R.string.language_all)
    PhoneSegments(
        listOf(allLabel) + regions.map { stringResource(regionLabel(it)) },
        regions.indexOf(region) + 1,
        { i -> filter.region = regions.getOrNull(i - 1) },
    )
    PhoneSegments(
        listOf(allLabel) + types.map { stringResource(typeLabel(it)) },
        types.indexOf(type) + 1,
        { i -> filter.type = types.getOrNull(i - 1) },
    )
    // On-screen keyboard toggle; the last choice is kept in [PhoneKeyboardSettings].
    val context = LocalContext.current
    // Read once into `keyboardShown`; the chip below updates both the local state and the stored
    // setting, so the choice persists across visits.
    val kbd = remember { PhoneKeyboardSettings(context) }
    var keyboardShown by remember { mutableStateOf(kbd.shown) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        SearchBox(
            filter.text,
            stringResource(R.string.browse_singer_hint),
            { filter.text = it },
            Modifier.weight(1f),
        )
        PhoneChip(stringResource(if (keyboardShown) R.string.phone_keyboard_hide else R.string.phone_keyboard_show),
            keyboardShown, {
                keyboardShown = !keyboardShown
                kbd.shown = keyboardShown
            })
    }
    if (keyboardShown) PhoneKeyboard(filter.text, { filter.text = it })
    // While the query is loading, the segments, search box and keyboard are still shown, but no
    // grid; an empty result shows a no-results line.
    val list = singers ?: return
    if (list.isEmpty()) {
        Text(stringResource(R.string.no_results)); return
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(108.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        state = grid,
    ) {
        // Keyed by singer number so item identity, and with it the matching focus modifier, stays
        // stable across reloads.
        itemsIndexed(list, key = { _, singer -> singer.number }) { index, singer ->
            SingerCard(singer, convert, repository.singerImages, focus(singerKey(singer)), index) { onOpen(singer) }
        }
    }
}

/** Theme / chart grid — a card per playlist, driven by the [kind] the tab is on. */
@Composable
private fun PlaylistBrowser(
    repository: CatalogRepository,
    kind: PlaylistKind,
    convert: (String) -> String,
    grid: LazyGridState,
    focus: (String) -> Modifier,
    onOpen: (Playlist) -> Unit,
) {
    // Reloaded when the kind changes; a null result draws nothing and an empty one shows no
    // results.
    val lists by produceState<List<Playlist>?>(null, kind) { value = repository.playlists(kind) }
    val list = lists ?: return
    if (list.isEmpty()) {
        Text(stringResource(R.string.no_results))
        return
    }
    // PhoneListDimens is provided so the shared PlaylistTile reads phone sizes from
    // LocalKtvDimens.
    CompositionLocalProvider(LocalKtvDimens provides PhoneListDimens) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(240.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            state = grid,
        ) {
            // The grid key uses the same kind and number pair as playlistKey, so themes and charts
            // with the same number do not clash.
            itemsIndexed(list, key = { _, it -> "${it.kind}:${it.number}" }) { index, playlist ->
                PlaylistCard(playlist, convert(playlist.name), focus(playlistKey(playlist)), index) {
                    onOpen(playlist)
                }
            }
        }
    }
}

/** Title-length tile grid — one tile per length plus 全部, driven by
 *  [CatalogRepository.titleLengths]; a tap hands the length to [onOpen]. */
@Composable
private fun TitleLengthBrowser(
    repository: CatalogRepository,
    refresh: Int?,
    grid: LazyGridState,
    onOpen: (Int?) -> Unit,
) {
    // `refresh` is the song count, so the groups reload when songs are added or removed.
    val lengths by produceState<List<TitleLengthGroup>?>(null, refresh) {
        value = repository.titleLengths()
    }
    val list = lengths ?: return
    // Each length group is wrapped in a Playlist numbered "length:N" so PlaylistTile can draw it.
    // Example: groups for lengths 2 and 3 give keys "length:2", "length:3", then "length:all",
    // whose count is the song count or 0 when unknown.
    val allLabel = stringResource(R.string.ktv_title_all)
    // One tile per length group, then 全部 (every song) last.
    val tiles: List<Pair<Int?, Playlist>> = list.map { g ->
        g.length to Playlist("length:${g.length}", PlaylistKind.THEME,
            titleLengthName(g.length, true), g.count)
    } + (null to Playlist("length:all", PlaylistKind.THEME, allLabel, refresh ?: 0))
    CompositionLocalProvider(LocalKtvDimens provides PhoneListDimens) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(170.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            state = grid,
        ) {
            // `playlist.number` is the grid key, so each length group must appear only once.
            itemsIndexed(tiles, key = { _, (_, playlist) -> playlist.number }) { index, (length, playlist) ->
                // 全部 passes null (no length filter); 0 would be the catch-all length group.
                TitleTile(playlist, index) { onOpen(length) }
            }
        }
    }
}

/** Language card grid; picking a language opens its songs. */
@Composable
private fun LanguageBrowser(
    repository: CatalogRepository,
    refresh: Int?,
    convert: (String) -> String,
    grid: LazyGridState,
    focus: (String) -> Modifier,
    onOpen: (String) -> Unit,
) {
    // Reloaded when the song count changes; with no empty check, an empty result shows an empty
    // grid.
    val langs by produceState<List<String>?>(null, refresh) { value = repository.languages() }
    val list = langs ?: return
    CompositionLocalProvider(LocalKtvDimens provides PhoneListDimens) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            state = grid,
        ) {
            // Only the label is script-converted; the raw name goes to the key and to onOpen, so a
            // script change does not alter keys or queries.
            items(list, key = { it }) { language ->
                LanguageCard(convert(language), focus(languageKey(language))) { onOpen(language) }
            }
        }
    }
}

/** Detail header: back pill + (for a singer) a circular portrait (first-letter fallback) + title + song count. */
@Composable
private fun DetailHeader(
    detail: Detail,
    title: String,
    images: SingerImages,
    modifier: Modifier,
    onBack: () -> Unit,
) {
    // The passed modifier goes to the back chip only, which is where BrowseScreen attaches
    // backFocus.
    val palette = LocalKtvSkin.current.palette
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PhoneChip("‹ ${stringResource(R.string.back)}", false, onBack, modifier)
        if (detail is Detail.OfSinger) {
            val singer = detail.singer
            // The image is requested at the 44 dp avatar size in pixels; while it is null, a
            // gradient circle with the first character of the converted title is shown instead.
            val bitmap = rememberSingerImage(
                images, singer, LocalDensity.current.run { 44.dp.roundToPx() },
            )
            val avatarModifier = Modifier.size(44.dp).clip(CircleShape)
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = avatarModifier,
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier = avatarModifier
                        .background(Brush.linearGradient(palette.list.gradient)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = title.take(1),
                        color = palette.list.onAccent,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(title, color = palette.cardText, style = MaterialTheme.typography.titleLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The count line appears only for singers with a positive song count; playlists and
            // languages show the title alone.
            if (detail is Detail.OfSinger && detail.singer.songCount > 0) {
                Text(
                    stringResource(R.string.song_count, detail.singer.songCount),
                    color = palette.list.subtext,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** The song list for a drill-in group, the new songs or the history; null = still loading. */
@Composable
private fun SongGrid(
    songs: List<CatalogSong>?,
    converter: ZhConverter,
    script: Script,
    onPick: (CatalogSong) -> Unit,
    onAdd: (CatalogSong) -> Unit,
) {
    // Each song is shown through converter.display in the chosen script; picks and adds are passed
    // on as CatalogSong.
    val list = songs ?: return
    if (list.isEmpty()) {
        Text(stringResource(R.string.no_results))
        return
    }
    PhoneSongList(
        list,
        { converter.display(it.toSong(), script) },
        onPick,
        onAdd,
    )
}

/**
 * Maps each region to its label resource; OTHER is mapped too, even though the singer segments
 * leave it out.
 */
private fun regionLabel(region: SingerRegion): Int = when (region) {
    SingerRegion.MAINLAND -> R.string.region_mainland
    SingerRegion.HK_TW -> R.string.region_hk_tw
    SingerRegion.WESTERN -> R.string.region_western
    SingerRegion.JP_KR -> R.string.region_jp_kr
    SingerRegion.OTHER -> R.string.region_other
}

private fun typeLabel(type: SingerType): Int = when (type) {
    SingerType.MALE -> R.string.singer_male
    SingerType.FEMALE -> R.string.singer_female
    SingerType.GROUP -> R.string.singer_group
    // The OTHER singer type reuses the region "other" label.
    SingerType.OTHER -> R.string.region_other
}

/** 歌手卡：[PhoneSingerCard]，名字依字體轉換。 */
@Composable
private fun SingerCard(
    singer: Singer,
    convert: (String) -> String,
    images: SingerImages,
    modifier: Modifier,
    index: Int,
    onClick: () -> Unit,
) {
    // The name is converted to the chosen script before PhoneSingerCard draws it.
    PhoneSingerCard(singer, convert(singer.name), images, index, onClick, modifier)
}

/** 主題／排行歌單卡：[PlaylistTile]，高度為手機列高的 1.35 倍。 */
@Composable
private fun PlaylistCard(
    playlist: Playlist,
    title: String,
    modifier: Modifier,
    index: Int,
    onClick: () -> Unit,
) {
    // Height is 1.35 times the phone row height, the same as TitleTile, so both grids use one tile
    // size.
    PlaylistTile(
        playlist,
        title,
        onClick,
        modifier.fillMaxWidth().height(PhoneListDimens.rowHeight * 1.35f),
        index,
    )
}

/** 歌名長度卡：與歌單卡同款的 [PlaylistTile]。 */
@Composable
private fun TitleTile(playlist: Playlist, index: Int, onClick: () -> Unit) {
    PlaylistTile(
        playlist,
        playlist.name,
        onClick,
        Modifier.fillMaxWidth().height(PhoneListDimens.rowHeight * 1.35f),
        index,
    )
}

/** 語言卡：一格 [LabelTile]，高度為手機列高。 */
@Composable
private fun LanguageCard(label: String, modifier: Modifier, onClick: () -> Unit) {
    // The label arrives already converted from LanguageBrowser.
    LabelTile(label, onClick, modifier.fillMaxWidth().height(PhoneListDimens.rowHeight))
}
