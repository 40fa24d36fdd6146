package com.pelsatia.caroke.catalog

/**
 * A status and body that parse as access-denied become an AccessDeniedException; everything else
 * is a plain HttpStatusException.
 */
fun HttpStatusException.Companion.of(status: Int, body: String): HttpStatusException =
    AccessDeniedException.parse(status, body) ?: HttpStatusException(status, body)
