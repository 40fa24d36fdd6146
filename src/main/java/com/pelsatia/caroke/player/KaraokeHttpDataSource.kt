/*
 * Streams an HTTP resource without caching, reporting transfer events through BaseDataSource. open
 * turns the spec's position and length into a Range header and merges per-URI song headers with
 * the spec's own headers. It then sends the request through the connector, rejects non-2xx codes,
 * skips ahead by hand when the server ignores Range, and sets bytesRemaining. read consumes the
 * stream while counting that value down, and close releases the connection and ends the transfer
 * at most once. IO failures surface as HttpDataSourceException tagged as open or read.
 */
package com.pelsatia.caroke.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * KaraokeDataSource 的 [plain] 分支所用的單純 HTTP 串流、不寫快取。
 * 透過注入的 [HttpConnector] 發出請求，並以 [SongHeaders] 補上該 URI 的請求標頭。
 */
class KaraokeHttpDataSource internal constructor(
    private val songHeaders: SongHeaders,
    private val connector: HttpConnector = HttpConnector(),
) : BaseDataSource(/* isNetwork = */ true) {

    private var dataSpec: DataSpec? = null
    private var connection: HttpURLConnection? = null
    private var stream: InputStream? = null
    private var bytesRemaining: Long = 0
    /**
     * Guards transferEnded so it runs only after an open that reached transferStarted.
     */
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        transferInitializing(dataSpec)
        try {
            openPlain(dataSpec)
        } catch (e: IOException) {
            // Releases whatever the failed open obtained, since opened stays false and no transfer
            // was started.
            closeConnection()
            // Exceptions already of the HTTP type, such as the invalid-response one, pass through
            // unchanged; other IO errors are wrapped with TYPE_OPEN.
            throw e as? HttpDataSource.HttpDataSourceException
                ?: HttpDataSource.HttpDataSourceException.createForIOException(
                    e,
                    dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN,
                )
        }
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // bytesRemaining==0 表已到 EOF，直接回 C.RESULT_END_OF_INPUT。
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val spec = dataSpec!!
        return try {
            // With an unknown length the caller's length is used as is; otherwise it is capped,
            // e.g. length 8192 with 100 remaining reads at most 100.
            val toRead = if (bytesRemaining == C.LENGTH_UNSET.toLong()) length.toLong() else minOf(length.toLong(), bytesRemaining)
            val read = stream!!.read(buffer, offset, toRead.toInt())
            if (read == -1) {
                // bytesRemaining 已知卻讀到 EOF = 連線提前截斷，丟錯別吞成正常結束。
                if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
                    throw EOFException("連線提前結束")
                }
                return C.RESULT_END_OF_INPUT
            }
            // An unknown count stays at LENGTH_UNSET (-1) instead of going further negative.
            if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= read.toLong()
            bytesTransferred(read)
            read
        } catch (e: IOException) {
            throw e as? HttpDataSource.HttpDataSourceException
                ?: HttpDataSource.HttpDataSourceException.createForIOException(
                    e,
                    spec,
                    HttpDataSource.HttpDataSourceException.TYPE_READ,
                )
        }
    }

    /**
     * Falls back to the spec URI before a connection exists or after close has cleared it.
     */
    override fun getUri(): Uri? = connection?.url?.let { Uri.parse(it.toString()) } ?: dataSpec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = connection?.headerFields ?: emptyMap()

    override fun close() {
        try {
            closeConnection()
        } finally {
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    // ────────────────────────────────────────────────────────────────
    // 內部
    // ────────────────────────────────────────────────────────────────

    private fun openPlain(spec: DataSpec) {
        // Position 100 with length 50 gives "bytes=100-149". Position 100 with unset length gives
        // "bytes=100-". Position 0 with unset length sends no Range at all.
        val rangeHeader = if (spec.position != 0L || spec.length != C.LENGTH_UNSET.toLong()) {
            val end = when {
                spec.length == C.LENGTH_UNSET.toLong() -> ""
                else -> (spec.position + spec.length - 1).toString()
            }
            "bytes=${spec.position}-$end"
        } else null

        // 歌庫標頭 ＋ spec 自帶 header（請求端設的優先）。
        val songProvided = songHeaders.forUri(spec.uri) ?: emptyMap()
        // In Kotlin map addition the right side wins on equal keys, so the spec's headers override
        // the song-provided ones.
        val headers = songProvided + spec.httpRequestHeaders

        val response = connector.get(URL(spec.uri.toString()), headers, rangeHeader)
        // Any status outside 200..299, including redirects not followed by the connector, becomes
        // an InvalidResponseCodeException.
        if (response.code !in 200..299) {
            throw invalidResponse(response, spec)
        }
        connection = response.connection
        stream = response.connection.inputStream

        // 內容長度：伺服器回報的 Content-Length（Range 上回的是片段長度），
        // spec.length 有指定就以它為準；-1 = 不可知。
        val reported = response.connection.getHeaderField("Content-Length")?.toLongOrNull() ?: C.LENGTH_UNSET.toLong()
        // A 200 answer to a nonzero position means the body starts at byte 0.
        if (response.code == 200 && spec.position > 0) {
            // 伺服器忽略 Range（回 200）：跳過 position 之前的位元組。
            skipFully(stream!!, spec.position)
        }
        val remainingFromBody = when {
            reported < 0 -> C.LENGTH_UNSET.toLong()
            // E.g. Content-Length 1000 with position 300 skipped leaves 700.
            response.code == 200 -> reported - spec.position   // 整檔→扣掉跳過的
            else -> reported                                   // 206：回報即片段長度
        }
        // An explicit spec length overrides whatever the server reported.
        bytesRemaining = if (spec.length != C.LENGTH_UNSET.toLong()) spec.length else remainingFromBody
    }

    private fun invalidResponse(response: HttpConnector.Response, spec: DataSpec): HttpDataSource.InvalidResponseCodeException {
        // Failure to read the error body is swallowed and yields an empty array.
        val bodyBytes = runCatching { response.connection.errorStream?.use { it.readBytes() } }.getOrNull() ?: ByteArray(0)
        val ex = HttpDataSource.InvalidResponseCodeException(
            response.code,
            response.connection.responseMessage,
            /* cause */ null,
            response.connection.headerFields ?: emptyMap(),
            spec,
            bodyBytes,
        )
        // Disconnected here because the connection field is not yet set, so closeConnection in
        // open's catch would not reach it.
        response.connection.disconnect()
        return ex
    }

    private fun skipFully(input: InputStream, count: Long) {
        var remaining = count
        val buf = ByteArray(8 * 1024)
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(remaining, buf.size.toLong()).toInt())
            // A body shorter than the requested position reports a position-out-of-range error.
            if (n == -1) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
            remaining -= n
        }
    }

    private fun closeConnection() {
        // Stream close errors are ignored so that disconnect and the field clearing still happen.
        runCatching { stream?.close() }
        connection?.disconnect()
        stream = null
        connection = null
    }

    /** 建立注入 [SongHeaders] 的 KaraokeHttpDataSource。 */
    class Factory(private val songHeaders: SongHeaders) : DataSource.Factory {
        /**
         * Uses the default HttpConnector.
         */
        override fun createDataSource(): KaraokeHttpDataSource = KaraokeHttpDataSource(songHeaders)
    }
}
