package com.pelsatia.caroke.catalog

/**
 * Turns user input into a mirror server URL: accepts a bare host or a full URL, adds the scheme
 * (http for a LAN host, https otherwise) and validates via MirrorClient.normalizeServer. Plain
 * http is accepted only for a LAN host.
 */
object ServiceUrl {
    private val MOVED = mapOf("mirror-old.example" to "mirror.example")

    fun fromInput(raw: String): String? {
        var s = raw.trim()
        if (s.isEmpty()) return null
        if ("://" in s) {
            // Lowercase only the scheme; the rest stays as typed.
            val scheme = s.substringBefore("://").lowercase()
            s = scheme + "://" + s.substringAfter("://")
        } else {
            val host = s.substringBefore('/').substringBefore(':')
            s = (if (isLanHost(host)) "http://" else "https://") + s
        }
        val norm = runCatching { MirrorClient.normalizeServer(s) }.getOrNull() ?: return null
        val uri = java.net.URI(norm)
        if (uri.scheme != "https" && !isLanHost(uri.host)) return null
        return norm
    }

    /** Re-points an https URL on a moved host (default port) to its new host. */
    fun migrate(url: String): String {
        val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return url
        val newHost = MOVED[uri.host?.lowercase()] ?: return url
        if (uri.scheme != "https" || uri.port != -1) return url
        return "https://" + newHost + (uri.rawPath ?: "")
    }

    /** True for localhost, .local names, IPv6 loopback and private / link-local / CGNAT IPv4 addresses. */
    fun isLanHost(host: String): Boolean {
        val h = host.lowercase().trim('[', ']')
        if (h == "localhost" || h.endsWith(".local") || h == "::1") return true
        val p = h.split('.')
        if (p.size != 4) return false
        val o = p.map { it.toIntOrNull()?.takeIf { v -> v in 0..255 } ?: return false }
        val (a, b) = o[0] to o[1]
        return a == 10 || a == 127 || (a == 192 && b == 168) || (a == 172 && b in 16..31) ||
            (a == 169 && b == 254) || (a == 100 && b in 64..127)
    }
}
