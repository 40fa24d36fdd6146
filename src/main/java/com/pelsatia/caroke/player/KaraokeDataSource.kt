/*
 * Routes each media read to one of two underlying sources chosen at open time. Specs with a cache
 * key go to the cache-reading source, and specs without a key go to a plain DefaultDataSource
 * backed by KaraokeHttpDataSource. The chosen source is kept until close, and read, URI and header
 * calls forward to it, so open must come before read. The nested factory builds a fresh pair on
 * each call and reads the current MediaCache and SongFiller at that moment.
 */
package com.pelsatia.caroke.player

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener

/**
 * 依 DataSpec.key 分流：有 key 走 [cached]，
 * 無 key 走 [plain]（單純串流、不寫快取）。
 *
 * - open：依 dataSpec.key 把整個讀取委派給對應那邊處理。
 * - read / close / expose：只委派，不重新實作。
 */
class KaraokeDataSource(
    private val cached: DataSource,
    private val plain: DataSource,
) : DataSource {

    /** 目前被選中這次 open 的底層來源；一次只處理一個資源直到關閉。 */
    private var active: DataSource? = null

    /**
     * Listeners go to both sources because which one will serve the read is only known at open.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        cached.addTransferListener(transferListener)
        plain.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // A spec with any non-null key, even an empty one, takes the cached path; only a null key
        // streams through plain.
        val chosen = if (dataSpec.key != null) cached else plain
        active = chosen
        return chosen.open(dataSpec)
    }

    /**
     * Calling read before open or after close fails with a NullPointerException from the non-null
     * assertion.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = active!!.read(buffer, offset, length)

    override fun getUri(): Uri? = active?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = active?.responseHeaders ?: emptyMap()

    override fun close() {
        try {
            active?.close()
        } finally {
            // Clearing in finally means a throwing inner close still leaves getUri returning null
            // and lets the next open start clean.
            active = null
        }
    }

    /** 每次建立資料來源時讀目前的 mediaCache / songFiller。 */
    class Factory(
        private val context: Context,
        private val mediaCache: () -> MediaCache,
        private val filler: () -> SongFiller,
        private val songHeaders: SongHeaders,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            // The failure callback calls filler() each time it runs, so it reaches whichever
            // SongFiller is current then, not the one at creation.
            val cached = CacheReadingDataSource(mediaCache().cache, { key ->
                filler().failure(key)
            })
            val plain = DefaultDataSource.Factory(
                context,
                KaraokeHttpDataSource.Factory(songHeaders),
            ).createDataSource()
            return KaraokeDataSource(cached, plain)
        }
    }
}
