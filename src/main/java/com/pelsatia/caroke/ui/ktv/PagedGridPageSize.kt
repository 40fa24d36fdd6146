package com.pelsatia.caroke.ui.ktv

/** Passes the measured [pageSize] to [onPageSize]. */
internal fun pagedGridPageSize(onPageSize: (Int) -> Unit, pageSize: Int) {
    // Forwarded on every call, even when the size is unchanged.
    onPageSize(pageSize)
}
