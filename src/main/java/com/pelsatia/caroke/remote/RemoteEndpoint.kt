package com.pelsatia.caroke.remote

/**
 * A remote endpoint: its `baseUrl` plus a map of headers.
 */
data class RemoteEndpoint(val baseUrl: String, val headers: Map<String, String>)
