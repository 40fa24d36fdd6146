/*
 * Serves playback reads from a cache that may still be filling. open waits until the cache
 * metadata holds a content length, then read opens an inner cache-only source over the contiguous
 * cached run at the current position, and reopens at each run's end. position and bytesRemaining
 * are shared by open, read and openCached, and both advance on every successful read. open must
 * come before read. close tears down the inner source and reports the transfer end only once.
 */
package com.pelsatia.caroke.player

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.ContentMetadata
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.math.min

private const val TAG = "CarokeCache"

/**
 * 讀取「仍在下載中」的歌曲快取用的資料來源。
 *
 * 等到該 key 在目前位置出現已暫存的位元組，才用 [CacheDataSource]（不接上游、不連網路）去讀；
 * 讀完一段就關閉，再等下一段，沿著快取一路讀到結尾。等待期間若下載失敗就丟 `IOException`。
 *
 * @param failure 查詢指定 key 的下載失敗（給等待輪詢判錯用），無失敗回 null。
 * @param pollMs 等待時的輪詢間隔，預設 50ms。
 */
internal class CacheReadingDataSource(
    private val cache: Cache,
    private val failure: (String) -> IOException?,
    private val pollMs: Long = 50,
) : BaseDataSource(/* isNetwork= */ false) {

    /**
     * Kept so openCached can reuse the request URI and getUri can report it; null until open.
     */
    private var dataSpec: DataSpec? = null
    private var key: String = ""
    /**
     * One contiguous cached run at a time; null between runs tells read to wait and open the next
     * one.
     */
    private var inner: CacheDataSource? = null

    private var position = 0L
    private var bytesRemaining = 0L // 剩餘可讀位元組數
    /**
     * Guards close so transferEnded is reported only after a matching transferStarted.
     */
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        transferInitializing(dataSpec)
        key = dataSpec.key ?: throw IOException("缺少暫存 key")

        // 長度以快取後設資料為準；尚未知（下載中）則輪詢等下載寫入。
        val contentLength = await {
            // A negative stored length means the length is still unknown, so null keeps await
            // polling.
            val length = ContentMetadata.getContentLength(cache.getContentMetadata(key))
            if (length >= 0) length else null
        }
        // A position equal to the length is allowed and leaves zero bytes remaining, so read
        // returns end of input at once.
        if (dataSpec.position > contentLength) {
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }

        position = dataSpec.position
        // Clamps a bounded request to the content length: with length 1000, position 900 and 500
        // requested, end is 1000 and 100 bytes remain.
        val end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            min(contentLength, position + dataSpec.length)
        } else {
            contentLength
        }
        bytesRemaining = end - position
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Returns 0 without waiting or opening the inner source.
        if (length == 0) return 0
        while (bytesRemaining != 0L) {
            val cachedRead = inner ?: openCached()
            // Capping at bytesRemaining keeps reads from passing the end fixed in open.
            val read = cachedRead.read(buffer, offset, min(length.toLong(), bytesRemaining).toInt())
            if (read == C.RESULT_END_OF_INPUT) {
                // 這段快取區段讀完了：關閉內層，下次進迴圈會再 await 該處的區段，
                // 沿著快取一路讀到長度結尾。
                closeInner()
                continue
            }
            // position must advance so the next openCached queries the cache from the right
            // offset.
            position += read
            bytesRemaining -= read
            bytesTransferred(read)
            return read
        }
        return C.RESULT_END_OF_INPUT
    }

    override fun getUri(): Uri? = dataSpec?.uri

    override fun close() {
        closeInner()
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    private fun openCached(): CacheDataSource {
        // 以「從 position 起連續快取的位元組數」當此次讀取上限：剛好停在下一個未快取處（早於預期結尾
        // 是正常情況，例如正在下載中的歌）或我們要讀的範圍尾端，讓 CacheDataSource 讀到底停手、不會
        // 向網路抓資料 —— 要往前讀就交給外層 while 迴圈重新 await。
        val availableLength = await {
            // Zero means nothing is cached at position yet, so null keeps waiting. bytesRemaining
            // bounds the query, so the inner span never exceeds the requested range.
            val length = cache.getCachedLength(key, position, bytesRemaining)
            if (length > 0) length else null
        }
        return CacheDataSource(cache, null).also { source ->
            source.open(
                DataSpec.Builder()
                    .setUri(dataSpec!!.uri)
                    .setKey(key)
                    .setPosition(position)
                    .setLength(availableLength)
                    .build(),
            )
            inner = source
        }
    }

    private fun closeInner() {
        // Close failures are swallowed so a broken inner source cannot stop read from moving on,
        // or close from reporting the end.
        runCatching { inner?.close() }
        inner = null
    }

    /** 輪詢直到 [value] 回非 null；中途若有下載失敗就丟 IOException。無逾時 —— 下載中卡多久播到多久。 */
    private fun <T> await(value: () -> T?): T {
        val startedAt = System.currentTimeMillis()
        var lastLogAt = startedAt
        while (true) {
            // The value is checked before the failure, so data that is already cached is returned
            // even if the download has since failed.
            val ready = value()
            if (ready != null) return ready
            // 每秒 log 一次等待現況。
            val now = System.currentTimeMillis()
            if (now - lastLogAt >= 1000) {
                lastLogAt = now
                Log.d(
                    TAG,
                    "等待暫存 key=$key pos=$position 已等 ${now - startedAt}ms " +
                        "此處已暫存=${cache.getCachedLength(key, position, C.LENGTH_UNSET.toLong())} " +
                        "總長=${ContentMetadata.getContentLength(cache.getContentMetadata(key))} " +
                        "共暫存=${cache.getCachedBytes(key, 0, C.LENGTH_UNSET.toLong())}",
                )
            }
            val failed = failure(key)
            if (failed != null) throw IOException("歌曲下載失敗：${failed.message}", failed)
            // 執行緒被中斷時以 `InterruptedIOException` 結束等待。
            try {
                Thread.sleep(pollMs)
            } catch (_: InterruptedException) {
                throw InterruptedIOException()
            }
        }
    }

}
