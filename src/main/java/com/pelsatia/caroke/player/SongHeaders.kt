/*
 * Keeps one header map per song Uri in a thread-safe map; put replaces any earlier entry for that
 * Uri.
 */
package com.pelsatia.caroke.player

import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-song request headers, keyed by the song's [android.net.Uri].
 */
class SongHeaders {
    private val headers = ConcurrentHashMap<Uri, Map<String, String>>()

    fun put(uri: Uri, values: Map<String, String>) {
        headers[uri] = values
    }

    fun remove(uri: Uri) {
        headers.remove(uri)
    }

    /**
     * Drops every Uri not in uris; an empty set clears all headers.
     */
    fun retain(uris: Set<Uri>) {
        headers.keys.retainAll(uris)
    }

    fun forUri(uri: Uri): Map<String, String>? = headers[uri]
}
