/*
 * Looks up a song's file through the OpenList client the route hands out, trying candidate names
 * under root in order and stopping at the first entry that is not a directory. The entry's link is
 * rewritten onto the client's server. The client's extra headers are attached only when the final
 * URL points at that same host. If no candidate matches, it returns null.
 */
package com.pelsatia.caroke.catalog

import java.net.URI

/** 依歌號在 OpenList 的 [root] 下找檔，回傳可播放的媒體。 */
class NasSource(
    private val route: NasRoute,
    private val root: String = DEFAULT_ROOT,
) : CatalogSource {
    override val id = "nas"

    override fun resolve(song: CatalogSong): PlayableMedia? = route.call { find(it, song) }

    private fun find(client: OpenListClient, song: CatalogSong): PlayableMedia? {
        // Candidates are tried in order: a fileName that fits the safe pattern comes first, then
        // number.mkv.
        for (name in candidateNames(song)) {
            val entry = client.get(OpenListClient.child(root, name))
            if (entry != null && !entry.isDir) {
                // A file entry with a blank link throws instead of moving on to the next name.
                if (entry.rawUrl.isBlank()) throw CatalogException("OpenList 未回傳播放網址")
                val url = playbackUrl(client.server, entry.rawUrl)
                return PlayableMedia(url, headersFor(client, url), originalVocalOf(song.voiceChannel), id)
            }
        }
        return null
    }

    /** 只把 client 的額外標頭發給與 server 同 host 的網址；其他 host 不帶。 */
    private fun headersFor(client: OpenListClient, url: String): Map<String, String> {
        // A URL that cannot be parsed yields no host, so no headers are sent.
        val urlHost = runCatching { URI(url).host }.getOrNull()
        return if (urlHost != null && urlHost.equals(URI(client.server).host, ignoreCase = true))
            client.http.extraHeaders else emptyMap()
    }

    companion object {
        const val DEFAULT_ROOT = "/KTV/songs"
        /** OpenList 的下載路徑 `/d/<rest>` 或 `/p/<rest>`。 */
        private val OPENLIST_DOWNLOAD = Regex("^/(d|p)/")
        private val SAFE_FILE_NAME = Regex("[A-Za-z0-9_-]+\\.(mkv|mp4|mpg|avi)", RegexOption.IGNORE_CASE)

        /**
         * 把 OpenList 回的連結正規化成以 [server] 為準的網址。
         * 先去掉 server path 前綴；若剩下的是 `/d/`、`/p/` 路徑，重組為
         * 「server 的 scheme://authority + 去尾斜線的 serverPath + 原 path(+query)」，否則原樣回傳。
         */
        fun playbackUrl(server: String, rawUrl: String): String {
            val raw = URI(rawUrl)
            val base = URI(server)
            val serverPath = base.rawPath.orEmpty().trimEnd('/')
            var rawPath = raw.rawPath.orEmpty()
            if (serverPath.isNotEmpty() && rawPath.startsWith("$serverPath/")) {
                rawPath = rawPath.removePrefix(serverPath)
            }
            if (!OPENLIST_DOWNLOAD.containsMatchIn(rawPath)) return rawUrl
            val query = raw.rawQuery?.let { "?$it" }.orEmpty()
            return "${base.scheme}://${base.rawAuthority}$serverPath$rawPath$query"
        }

        /**
         * distinct drops the duplicate when fileName already equals number.mkv.
         */
        fun candidateNames(song: CatalogSong): List<String> =
            listOfNotNull(song.fileName.takeIf { it.matches(SAFE_FILE_NAME) }, "${song.number}.mkv").distinct()
    }
}
