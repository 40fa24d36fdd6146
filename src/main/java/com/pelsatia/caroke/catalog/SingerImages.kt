/*
 * Looks up singer photos by number. load first returns a cached bitmap, then gives up if there is
 * no route or the number failed before, and otherwise fetches through the route on the IO
 * dispatcher under a four-permit semaphore. Decoded bitmaps go into the LRU cache. Every null
 * outcome adds the number to the failed set, so this instance never retries it.
 */
package com.pelsatia.caroke.catalog

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Lazy, LRU-cached singer photos from the mirror: GET /api/singer-image/{number}, downsampled to
 * the requested size. Caps concurrent fetches (PARALLEL) and remembers misses so a failing image
 * isn't fetched again.
 */
class SingerImages(private val route: MirrorRoute?) {

    /**
     * Keyed by number alone, so a bitmap decoded for one size is returned for any later size.
     */
    private val cache = LruCache<String, ImageBitmap>(200)
    /**
     * Only read or written inside synchronized blocks, since load may run on different threads.
     */
    private val failed = HashSet<String>()
    private val limit = Semaphore(PARALLEL)

    /** Synchronous cache lookup. */
    fun cached(number: String): ImageBitmap? = cache.get(number)

    /** Fetch + decode (cached). Null on no mirror, a non-2xx response or any error. */
    suspend fun load(number: String, sizePx: Int): ImageBitmap? {
        cache.get(number)?.let { return it }
        val route = route ?: return null
        synchronized(failed) { if (number in failed) return null }
        val bmp = limit.withPermit {
            withContext(Dispatchers.IO) {
                runCatching {
                    route.call { client ->
                        val url = client.server + "/api/singer-image/" + URLEncoder.encode(number, "UTF-8")
                        client.http.stream(url) { res ->
                            if (res.status !in 200..299) null else decode(res.body.readBytes(), sizePx)
                        }
                    }
                }.getOrNull()
            }
        }
        if (bmp != null) cache.put(number, bmp) else synchronized(failed) { failed.add(number) }
        return bmp
    }

    private fun decode(bytes: ByteArray, sizePx: Int): ImageBitmap? {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        var sample = 1
        // Doubles the sample while halving still leaves both sides at least sizePx; 1000x800 at
        // 200 stops at 4, decoding 250x200.
        while (opt.outWidth / sample / 2 >= sizePx && opt.outHeight / sample / 2 >= sizePx) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
        )
        return bmp?.asImageBitmap()
    }

    private companion object {
        const val PARALLEL = 4
    }
}
