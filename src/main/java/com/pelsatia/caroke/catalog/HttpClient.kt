package com.pelsatia.caroke.catalog

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * A small HTTP wrapper over `HttpURLConnection`: timeouts, shared headers and error mapping are
 * applied to every request here.
 */
class HttpClient(
    /** Headers added to every request. */
    val extraHeaders: Map<String, String> = emptyMap(),
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 40_000,
) {

    /**
     * Content-Type is added after the per-call headers, so it overrides a Content-Type given in
     * headers or in extraHeaders.
     */
    fun post(
        url: String,
        contentType: String,
        body: ByteArray,
        headers: Map<String, String> = emptyMap(),
    ): String =
        send(url, "POST", headers + ("Content-Type" to contentType), body)

    fun get(url: String, headers: Map<String, String> = emptyMap()): String =
        send(url, "GET", headers, body = null)

    /**
     * Opens a GET and hands the live response to [consume] without buffering it. The connection is
     * closed as soon as [consume] returns or throws. On an error status the body is the error
     * stream, or an empty stream when there is none.
     */
    fun <T> stream(
        url: String,
        headers: Map<String, String> = emptyMap(),
        consume: (Response) -> T,
    ): T {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            // A 3xx is not followed here either; it reaches consume with the error stream as body,
            // and its Location can be read through Response.header.
            connection.instanceFollowRedirects = false
            // Ask for the body uncompressed.
            connection.setRequestProperty("Accept-Encoding", "identity")
            (extraHeaders + headers).forEach { (name, value) ->
                connection.setRequestProperty(name, value)
            }

            // Reading the status sends the request; a connect or read failure throws here and is
            // mapped below.
            val status = connection.responseCode
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?: ByteArrayInputStream(ByteArray(0))
            // The body is closed before the finally disconnects, so consume must not keep the
            // stream or the Response after it returns.
            return body.use { consume(Response(status, connection, it)) }
        } catch (e: IOException) {
            // A CatalogException is rethrown as it is; any other IOException is wrapped with its
            // message.
            throw e as? CatalogException ?: CatalogException("連線失敗：${e.message}", e)
        } finally {
            connection.disconnect()
        }
    }

    /** Reads an error stream as text, or "" when it cannot be read. */
    fun readError(body: InputStream): String = runCatching {
        // The over-size error is swallowed too, so a huge error body also yields "".
        readLimited(body)
    }.getOrDefault("")

    private fun send(url: String, method: String, headers: Map<String, String>, body: ByteArray?): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            // Redirects are not followed; the caller handles them.
            connection.instanceFollowRedirects = false
            // Per-call headers override `extraHeaders`.
            (extraHeaders + headers).forEach { (name, value) ->
                connection.setRequestProperty(name, value)
            }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }

            val status = connection.responseCode
            if (status in 200..299) {
                // A successful body over MAX_RESPONSE_BYTES throws instead of returning a
                // truncated string.
                return connection.inputStream.use { readLimited(it) }
            }
            // Failing to read the error body, including an over-size one, leaves it "" so the
            // status is still reported.
            val errorBody = runCatching { connection.errorStream?.use(::readLimited) }.getOrNull().orEmpty()
            throw HttpStatusException.of(status, errorBody)
        } catch (e: IOException) {
            // Network failures surface as a CatalogException; catalog errors pass through as they are.
            throw e as? CatalogException ?: CatalogException("連線失敗：${e.message}", e)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun readLimited(input: InputStream): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            buffer.write(chunk, 0, read)
            // The check runs after each write, so up to one chunk (64 KiB) past the limit is read
            // before it throws; exactly 8,388,608 bytes is allowed.
            if (buffer.size() > MAX_RESPONSE_BYTES) throw CatalogException("回應過大")
        }
        // The bytes are always decoded as UTF-8, whatever charset the response declares.
        return buffer.toString("UTF-8")
    }

    /** A live response handed to [stream]. */
    class Response(
        val status: Int,
        private val connection: HttpURLConnection,
        val body: InputStream,
    ) {
        fun header(name: String): String? = connection.getHeaderField(name)
    }

    private companion object {
        // Upper bound on a response body buffered into a String.
        const val MAX_RESPONSE_BYTES = 8 * 1024 * 1024
    }
}
