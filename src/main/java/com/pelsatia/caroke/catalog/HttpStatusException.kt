package com.pelsatia.caroke.catalog

/**
 * A non-2xx HTTP response: [status] plus the response [body].
 *
 * The message defaults to [httpStatusMessage] for the status rather than the body.
 */
open class HttpStatusException(
    val status: Int,
    val body: String = "",
    message: String = httpStatusMessage(status),
) : CatalogException(message) {
    /**
     * The empty companion lets HttpStatusException.of be declared as an extension.
     */
    companion object
}

/**
 * A status and body that parse as access-denied become an AccessDeniedException; everything else
 * is a plain HttpStatusException.
 */
fun HttpStatusException.Companion.of(status: Int, body: String): HttpStatusException =
    AccessDeniedException.parse(status, body) ?: HttpStatusException(status, body)
