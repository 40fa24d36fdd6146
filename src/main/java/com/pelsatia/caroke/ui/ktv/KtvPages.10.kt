package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.SongQuery
import kotlinx.coroutines.delay

// Song search page: keyboard, language filter and the matching songs.
// With a length limit it works on the length search instead of the main search.
@Composable
private fun SongsPage(ktv: KtvContext, status: String, limit: Int? = null) {
    val songCount by ktv.catalog.songCount.collectAsState()
    // Each mode keeps its own query, language and results.
    val search = if (limit == null) ktv.search else ktv.lengthSearch
    val query = search.query
    val language = search.language
    // Starts empty and reloads whenever songCount changes.
    val languages by produceState(emptyList<String>(), songCount) { value = ktv.catalog.languages() }
    // songCount is a key so a catalog change reruns the search. A blank query skips the delay.
    LaunchedEffect(query, language, songCount, limit) {
        // Debounce typing unless these results are already shown
        if (query.isNotBlank() && search.resultsFor != (query to language)) delay(150)
        // The main search stops at 200 results. The length-limited search allows 5,000 and passes
        // the limit into the query.
        search.results = ktv.catalog.search(SongQuery(query, language, if (limit == null) 200 else 5_000, limit))
        // Set after the results are stored, so a pair matching the current query and language
        // means those results are on screen. While resultsFor is null, SongPages gets null instead
        // of results.
        search.resultsFor = query to language
    }
    SubPage(
        ktv = ktv,
        viewer = { pageModifier ->
            KeyboardColumn(
                query = query,
                primaryHint = stringResource(R.string.ktv_song_hint),
                alternateHint = stringResource(R.string.ktv_song_hint_abc),
                onQuery = { search.query = it; ktv.entry.pageIndex = 0 },
                footer = { Text(status) },
                modifier = pageModifier,
                focusRequester = ktv.initialFocus
            )
        },
        controls = {
            if (limit != null) {
                val dimensions = LocalKtvDimens.current
                KtvBlock(null, Modifier.widthIn(min = dimensions.key * 2).fillMaxHeight(), BlockTone.SELECTED) {
                    Text(stringResource(R.string.ktv_songs_under, limit))
                }
            }
            val segments = listOf(
                listOf(stringResource(R.string.language_all) to (language == null)) +
                    languages.map { ktv.label(it) to (it == language) },
            )
            Segments(this, segments) { _, option -> search.language = if (option == 0) null else languages[option - 1]; ktv.entry.pageIndex = 0 }
        },
        left = true
    ) { blockModifier -> SongPages(ktv, search.results.takeIf { search.resultsFor != null }, blockModifier, null, query to language) }
}
