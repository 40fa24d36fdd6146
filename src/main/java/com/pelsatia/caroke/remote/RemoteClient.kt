package com.pelsatia.caroke.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 電視端連到房間伺服器（服務的中繼）的 WebSocket。
 *
 * Connects to `<server>/api/remote/tv` with the route's headers, the app's [subprotocol]
 * (`Sec-WebSocket-Protocol`) and the saved resume token as `?token=`; the server answers with a
 * `room` message. After a drop it connects again (1 s, 2 s, 4 s ... up to 30 s), asking
 * [endpoint] afresh each time, so a LAN failure reported through [onWsFailure] moves the next
 * attempt to the other network. Listener calls run in [scope], in the order received.
 */
class RemoteClient(
    private val scope: CoroutineScope,
    private val endpoint: () -> RemoteEndpoint?,
    private val token: () -> String?,
    private val listener: Listener,
    private val subprotocol: String,
    private val onWsFailure: (Throwable?) -> Unit,
) {
    interface Listener {
        /** 沒有服務可連（尚未設定邀請碼）。 */
        fun onNotConfigured()

        /** 開始一次連線。 */
        fun onConnecting()

        /** 收到一則文字訊息。 */
        fun onMessage(text: String)

        /** 連線斷了（之後會自動重連）。 */
        fun onDisconnected(reason: String)
    }

    private val http = OkHttpClient.Builder()
        .pingInterval(PING_INTERVAL_S, TimeUnit.SECONDS)
        .build()

    private var job: Job? = null

    /** The open socket, or null while not connected. */
    @Volatile
    private var socket: WebSocket? = null

    /** Starts connecting; a running client is left as it is. */
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch { run() }
    }

    /** Closes the link and stops reconnecting. */
    fun stop() {
        job?.cancel()
        job = null
        socket?.close(NORMAL_CLOSURE, null)
        socket = null
    }

    /** Drops the link and connects again at once (the token is read again). */
    fun reconnect() {
        stop()
        start()
    }

    /** Sends [text]; false when not connected or the socket refused it. */
    fun send(text: String): Boolean = socket?.send(text) ?: false

    private suspend fun run() {
        var attempt = 0
        while (true) {
            // Choosing the route may probe the LAN, so it stays off the caller's thread.
            val target = withContext(Dispatchers.IO) { endpoint() }
            val request = target?.let(::request)
            if (request == null) {
                listener.onNotConfigured()
                delay(NOT_CONFIGURED_RETRY_MS)
                continue
            }
            listener.onConnecting()
            val (opened, reason) = session(request)
            if (opened) attempt = 0
            listener.onDisconnected(reason)
            delay((RETRY_FIRST_MS shl attempt.coerceAtMost(5)).coerceAtMost(RETRY_MAX_MS))
            attempt++
        }
    }

    private fun request(target: RemoteEndpoint): Request? {
        val url = "${target.baseUrl.trimEnd('/')}$TV_PATH".toHttpUrlOrNull()?.newBuilder() ?: return null
        token()?.takeIf { it.isNotBlank() }?.let { url.addQueryParameter("token", it) }
        val builder = Request.Builder().url(url.build())
        target.headers.forEach { (name, value) -> builder.header(name, value) }
        return builder.header("Sec-WebSocket-Protocol", subprotocol).build()
    }

    /** One connection, until it closes or fails: (was it open, why it ended). */
    private suspend fun session(request: Request): Pair<Boolean, String> {
        val events = Channel<Event>(Channel.UNLIMITED)
        val ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                events.trySend(Event.Open)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                events.trySend(Event.Text(text))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(NORMAL_CLOSURE, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                events.trySend(Event.Closed(reason.ifEmpty { "closed ($code)" }))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                events.trySend(Event.Failed(t, response?.code))
            }
        })
        var opened = false
        try {
            for (event in events) {
                when (event) {
                    Event.Open -> {
                        opened = true
                        socket = ws
                    }
                    is Event.Text -> listener.onMessage(event.text)
                    is Event.Closed -> return opened to event.reason
                    is Event.Failed -> {
                        onWsFailure(event.error)
                        val why = event.error.message ?: event.error.javaClass.simpleName
                        return opened to (event.status?.let { "HTTP $it" } ?: why)
                    }
                }
            }
            return opened to "closed"
        } finally {
            if (socket === ws) socket = null
            ws.close(NORMAL_CLOSURE, null)
        }
    }

    private sealed interface Event {
        data object Open : Event
        data class Text(val text: String) : Event
        data class Closed(val reason: String) : Event
        data class Failed(val error: Throwable, val status: Int?) : Event
    }

    private companion object {
        const val TV_PATH = "/api/remote/tv"
        const val NORMAL_CLOSURE = 1000
        const val PING_INTERVAL_S = 30L
        const val RETRY_FIRST_MS = 1_000L
        const val RETRY_MAX_MS = 30_000L
        const val NOT_CONFIGURED_RETRY_MS = 30_000L
    }
}
