/*
 * Builds the song search screen: a search box, an optional in-app keyboard, a sync banner,
 * language and title-length filter chips, a result count and the song grid. Query, language and
 * title length live in a SongSearch, and changing them reruns a delayed catalog search. That
 * search stores its results along with the query and language pair they answer, in resultsFor. The
 * observed song count reruns the language, length and search loads after a sync. A keyboard search
 * action sets a flag, and a second effect moves focus once resultsFor matches the current query.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.pelsatia.caroke.R
import com.pelsatia.caroke.access.failureText
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.SongQuery
import com.pelsatia.caroke.catalog.SyncState
import com.pelsatia.caroke.catalog.TitleLengthGroup
import com.pelsatia.caroke.catalog.display
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter
import kotlinx.coroutines.delay

/**
 * Default number of results requested. When results.size reaches it, the count line switches to
 * the "limited" wording.
 */
private const val RESULT_LIMIT = 200

/** Cap on results while a title-length filter is on. */
private const val LENGTH_RESULT_LIMIT = 5_000

/**
 * Retains a [SongSearch] across activity recreation.
 */
@Composable
fun rememberSongSearch(): SongSearch =
    rememberSaveable(saver = SongSearch.Saver) { SongSearch("", null) }

@Composable
fun SongsScreen(
    catalog: CatalogRepository,
    zh: ZhConverter,
    script: Script,
    onPlay: (CatalogSong) -> Unit,
    modifier: Modifier = Modifier,
    // Secondary action for a song in the list.
    onAction: (CatalogSong) -> Unit = {},
    /** Search state; pass one in to keep it beyond this screen. */
    search: SongSearch = rememberSongSearch(),
    // Song whose position the list restores; null when none.
    selectedId: String? = null,
    // Focus target handed to the song list.
    listFocus: FocusRequester? = null,
) {
    val query = search.query
    val language = search.language
    val titleLength = search.titleLength
    // With a length filter on (for example, titleLength = 4), up to 5,000 songs are requested.
    // With no filter, the cap is 200.
    val limit = if (titleLength != null) LENGTH_RESULT_LIMIT else RESULT_LIMIT

    // Starts empty, which hides the whole language row until catalog.languages() returns.
    val languages = remember { mutableStateOf(emptyList<String>()) }
    // How many songs are downloaded; the queries below rerun when it changes.
    val count by catalog.songCount.collectAsState()
    // Chooses what SyncBanner shows, together with count.
    val syncState by catalog.syncState.collectAsState()

    // Set from the search box; the watcher below then moves focus once results for the query arrive.
    val focusFirst = remember { mutableStateOf(false) }

    // Handed to PhoneSongList as firstFocus, so the focus watcher can reach the first result.
    val firstResult = remember { FocusRequester() }
    // Attached to SearchBox, so focus can return there when a search finds nothing.
    val searchFocus = remember { FocusRequester() }
    // Scroll position of the result list.
    val grid = rememberLazyGridState()

    val context = LocalContext.current
    // Persists whether the in-app keyboard is shown.
    val settings = remember { PhoneKeyboardSettings(context) }
    // Read from settings only once. Each toggle below writes both this state and settings.
    var keyboardShown by remember { mutableStateOf(settings.shown) }

    // Runs on first composition and again on every count change, so new languages appear after a
    // sync.
    LaunchedEffect(count) { languages.value = catalog.languages() }
    // Restarts on count change. The empty initial list keeps TitleLengthRow hidden until the
    // groups load.
    val lengths by produceState(
        initialValue = emptyList<TitleLengthGroup>(),
        key1 = count,
    ) { value = catalog.titleLengths() }

    // Waits briefly while typing, unless the results already answer this query.
    LaunchedEffect(query, language, titleLength, count) {
        // Suppose results are for ("a", lang) and the user types "ab". The pairs differ, so the
        // search waits 150 ms. If another key arrives in that time, the changed key cancels this
        // run, so only the last keystroke searches. A blank query runs at once. So does a change
        // of titleLength or count while resultsFor already matches, because titleLength is not
        // part of the pair.
        if (query.isNotBlank() && search.resultsFor != query to language) delay(150)
        search.results = catalog.search(
            SongQuery(query, language, limit, titleLength),
        )
        // Set after results are stored, so the focus watcher never sees a matching pair alongside
        // stale results.
        search.resultsFor = query to language
    }

    val results = search.results

    // Once results match the current query, focus the first result, or the search box when there are none.
    LaunchedEffect(focusFirst.value, search.resultsFor) {
        // The effect also restarts when resultsFor changes. So focus waits until the search for
        // the submitted text has finished, then acts once.
        if (!focusFirst.value || search.resultsFor != query to language) return@LaunchedEffect
        // Scrolling to the top makes sure the first item is composed before focus is requested.
        if (results.isNotEmpty()) grid.scrollToItem(0)
        // Waits two frames and then 100 ms so the grid can lay out and attach firstResult.
        // runCatching absorbs the exception requestFocus raises if no node is attached yet.
        repeat(2) { withFrameNanos {} }
        delay(100)
        runCatching { if (results.isNotEmpty()) firstResult.requestFocus() else searchFocus.requestFocus() }
        // Clearing the flag stops later result updates from moving focus again.
        focusFirst.value = false
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The keyboard Search or Done action calls onFocus, which arms the focus watcher
            // above.
            SearchBox(
                query,
                stringResource(R.string.search_hint),
                { search.query = it },
                modifier = Modifier.weight(1f),
                onFocus = { focusFirst.value = true },
                requester = searchFocus,
            )
            // The label flips with the state, and each tap stores the new value in settings.
            PhoneChip(
                stringResource(
                    if (keyboardShown) R.string.phone_keyboard_hide else R.string.phone_keyboard_show,
                ),
                keyboardShown,
                onClick = {
                    keyboardShown = !keyboardShown
                    settings.shown = keyboardShown
                },
            )
        }

        // The in-app keyboard edits the same search.query, so its input goes through the same
        // delayed search.
        if (keyboardShown) PhoneKeyboard(query = query, onQueryChange = { search.query = it })

        // One callback serves both the retry after a failure and the first download.
        SyncBanner(syncState, count) { catalog.startSync() }

        if (languages.value.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The "all" chip is selected when no language filter is set.
                PhoneChip(stringResource(R.string.language_all), language == null, onClick = { search.language = null })
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip text is converted into the chosen script, but the filter keeps the
                    // original lang string.
                    items(languages.value) { lang ->
                        PhoneChip(
                            zh.convert(lang, script),
                            language == lang,
                            onClick = {
                                // Tapping the selected language again clears the filter.
                                search.language = if (language == lang) null else lang
                            },
                        )
                    }
                }
            }
        }

        if (lengths.isNotEmpty()) {
            // null means any length. search.selectLength receives the tapped value.
            TitleLengthRow(lengths, titleLength, search::selectLength)
        }

        // A null or zero count hides the count line and the no-results text, so an empty catalog
        // shows only the banner.
        if ((count ?: 0) > 0) {
            val shown = results.size
            Text(
                if (shown >= limit) stringResource(R.string.song_count_limited, limit) else stringResource(R.string.song_count, shown),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            if (results.isEmpty()) Text(stringResource(R.string.no_results), style = MaterialTheme.typography.bodyLarge)
        }

        // Each row's text comes from zh.display in the chosen script. Play and the secondary
        // action go straight to the caller.
        PhoneSongList(
            results,
            display = { zh.display(it.toSong(), script) },
            onPick = onPlay,
            onInsert = onAction,
            state = grid,
            firstFocus = firstResult,
            focusSong = selectedId,
            songFocus = listFocus,
        )
    }
}

/**
 * Chips filtering by title length; the row scrolls to keep the selection in view.
 */
@Composable
private fun TitleLengthRow(
    groups: List<TitleLengthGroup>,
    selected: Int?,
    onSelect: (Int?) -> Unit,
) {
    // Bring the selected length into view.
    val row = rememberLazyListState()
    // indexOfFirst returns -1 when selected is null or absent from groups, and then the row does
    // not scroll. The "any" chip sits outside the LazyRow, so the index matches the item index.
    LaunchedEffect(selected, groups) {
        val index = groups.indexOfFirst { it.length == selected }
        if (index >= 0) row.animateScrollToItem(index)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PhoneChip(stringResource(R.string.phone_title_any), selected == null, onClick = { onSelect(null) })
        LazyRow(state = row, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Lengths serve as item keys, so each length may appear only once in groups.
            items(groups, key = { it.length }) { group ->
                val name = titleLengthName(group.length)
                // A group with length 3 and count 42 shows the three-character label followed by "
                // 42".
                PhoneChip("$name ${group.count}", selected == group.length, onClick = { onSelect(group.length) })
            }
        }
    }
}

/** Label for a title-length group: 0 is the catch-all, and 10 or more characters share one label. */
@Composable
fun titleLengthName(length: Int, tile: Boolean = false): String = when {
    // The tile flag only changes which catch-all string is used.
    length == 0 -> stringResource(if (tile) R.string.ktv_title_other_tile else R.string.ktv_title_other)
    else -> {
        // Length 12 and length 10 both give ktv_title_long formatted with 10. Length 7 gives
        // ktv_title_chars with 7.
        val uncapped = length >= 10
        if (uncapped) stringResource(R.string.ktv_title_long, 10)
        else stringResource(R.string.ktv_title_chars, length)
    }
}

// Sync status above the results. With an empty catalog it offers a download, or says that
// no source is configured.
@Composable
private fun SyncBanner(state: SyncState, count: Int?, onSync: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    when (state) {
        is SyncState.Running ->
            // Shown once the download size is known, or on a first download before that.
            if (state.total > 0 || count == 0) Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    if (state.total > 0) stringResource(R.string.sync_progress, state.percent, formatSpeed(state.bytesPerSec))
                    else stringResource(R.string.sync_starting),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Determinate once the total is known, indeterminate before.
                if (state.total > 0) LinearProgressIndicator(
                    progress = { state.done.toFloat() / state.total },
                    modifier = Modifier.fillMaxWidth(),
                ) else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // Explains the wait only while the catalog is still empty.
                if (count == 0) Text(
                    stringResource(R.string.sync_first_time),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        is SyncState.Failed -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // failureText builds the shown reason from the state's message and code, and it takes
            // the remaining width beside the button.
            Text(
                stringResource(R.string.sync_failed, failureText(state.message, state.code)),
                modifier = Modifier.weight(1f),
                color = scheme.error,
            )
            // The retry button calls onSync, the same startSync used for the first download.
            FilledTonalButton(onClick = onSync) { SyncFailedButtonLabel() }
        }
        // Shown only for an empty catalog. With songs present, this state shows no banner.
        SyncState.NotConfigured ->
            if (count == 0) Text(stringResource(R.string.sync_not_configured), color = scheme.error)
        // Idle with songs present shows nothing. Only an empty catalog offers the download button.
        SyncState.Idle ->
            if (count == 0) Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.sync_needed), modifier = Modifier.weight(1f))
                FilledTonalButton(onClick = onSync) { SyncNeededButtonLabel() }
            }
    }
}

/**
 * 搜尋框：單行輸入，[hint] 為提示字。按下鍵盤的搜尋／完成時呼叫 [onFocus]，讓清單把焦點
 * 移到第一筆結果；[requester] 可讓外部把焦點放回搜尋框。
 */
@Composable
fun SearchBox(
    value: String,
    hint: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onFocus: (() -> Unit)? = null,
    requester: FocusRequester? = null,
) {
    // The requester is attached only when one is passed. Search and Done both route to onFocus,
    // and without onFocus neither does anything.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = if (requester != null) modifier.focusRequester(requester) else modifier,
        placeholder = { Text(hint) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = { onFocus?.invoke() },
            onDone = { onFocus?.invoke() },
        ),
    )
}

/** 同步失敗時的重試按鈕文字。 */
@Composable
private fun SyncFailedButtonLabel() {
    Text(stringResource(R.string.retry))
}

/** 歌庫尚未下載時的「立即同步」按鈕文字。 */
@Composable
private fun SyncNeededButtonLabel() {
    Text(stringResource(R.string.sync_now))
}
