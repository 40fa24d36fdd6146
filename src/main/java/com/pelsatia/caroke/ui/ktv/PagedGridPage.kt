package com.pelsatia.caroke.ui.ktv

/** Commits [current] to the parent through [onPage] when it differs from [page]. */
internal fun pagedGridPage(current: Int, page: Int, onPage: (Int) -> Unit) {
    // Equal values are skipped so the parent sees only real page changes.
    if (current != page) onPage(current)
}
