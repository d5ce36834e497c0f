/*
 * Keeps one WebSocket tunnel to the relay open on the phone side. connect opens a socket. The
 * listener sends the hello frame on open and treats welcome as the moment the link is up, which
 * resets the failure count and starts the ping loop. Each cmd frame is handed to onCommand. When
 * the current socket closes or fails, a retry of connect is posted on the main-thread handler
 * after a jittered backoff. close and drop set the closed flag, which stops every later retry and
 * ping, and the volatile fields are the shared state that the public getters read from any thread.
 */
package site.raldenor.companion

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The phone half of the tunnel, speaking this wire protocol:
 *
 *  - hello-as-first-frame:  → {"type":"hello","token":<opaque>}
 *  - welcome:               ← {"type":"welcome"}
 *  - typed commands:        ← {"type":"cmd","id":..,"op":..,"args":{..}}
 *  - acks:                  → {"type":"result","id":..,"ok":..,"data":..,"error":..}
 *  - keepalive:             → {"type":"ping"} every 25s;
 *                           ← {"type":"pong"} is ignored.
 *  - reconnect:             exponential backoff 1s→60s with jitter.
 *
 * Frames are ONLY emitted while [SharingGate] is on; the gate is
 * rechecked on every transmission.
 *
 * Threading: [WebSocketListener] callbacks run on OkHttp's worker
 * pool; [onCommand] is invoked from there. [sendResult]/[sendFrame]
 * are safe from any thread (WebSocket.send is thread-safe). All
 * timers post to the main thread handler.
 */
class CompanionLink(
    private val token: String,
    private val url: String = "wss://relay.example/v1/companion/ws",
    private val onCommand: (id: String, op: String, args: JSONObject) -> Unit,
) {
    /**
     * When set, this replaces the main-thread handler for the ping loop: it receives the delay in
     * milliseconds and the callback to run, so pings can be driven without a Looper.
     */
    internal var pingPoster: ((Long, () -> Unit) -> Unit)? = null

    private val client: OkHttpClient = OkHttpClient.Builder()
        // OkHttp's own ping frames are disabled; keepalive uses the
        // JSON ping frames sent by schedulePing.
        .pingInterval(0, TimeUnit.SECONDS)
        .build()

    /**
     * Lazy, so the main Looper is only touched once a timer, close or drop needs it; every posted
     * retry and ping is removed together by removeCallbacksAndMessages(null).
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The socket currently treated as live; the open, welcome, close and failure handlers compare
     * against it, so events from a replaced or abandoned socket change nothing.
     */
    internal var ws: WebSocket? = null
    /**
     * Once true it is never reset here, and connect, scheduleReconnect and the ping loop all stop
     * on it.
     */
    @Volatile private var closed = false
    /**
     * True only from a welcome on the current socket until its close or failure; it gates the ping
     * loop and keeps a repeated welcome from starting a second loop.
     */
    @Volatile private var open = false
    @Volatile private var linkState = LinkState.CONNECTING
    /**
     * Consecutive failures since the last welcome; it picks the backoff step and whether connect
     * reports CONNECTING or RECONNECTING.
     */
    @Volatile private var failureCount = 0
    /**
     * Wall-clock time of the pending retry, or 0 when none is scheduled.
     */
    @Volatile private var retryAtMs = 0L

    val state: LinkState get() = linkState
    val attempts: Int get() = failureCount
    val nextRetryAtMs: Long get() = retryAtMs
    fun isOpen(): Boolean = open

    fun connect() {
        if (closed) return
        retryAtMs = 0L
        linkState = if (failureCount == 0) {
            LinkState.CONNECTING
        } else {
            LinkState.RECONNECTING
        }
        // OkHttp may call the listener before newWebSocket returns: it waits for ws under the lock.
        synchronized(this) { ws = client.newWebSocket(Request.Builder().url(url).build(), listener) }
    }

    // The live socket, read once connect has finished assigning it.
    private fun current(): WebSocket? = synchronized(this) { ws }

    /** Stop the link for good. */
    fun close() {
        // ws is cleared below, so the onClosed of this close handshake no longer matches ws and
        // schedules nothing, and any retry already queued sees closed and returns. open is cleared
        // here for the same reason.
        closed = true
        handler.removeCallbacksAndMessages(null)
        retryAtMs = 0L
        open = false
        ws?.close(1000, "bye")
        ws = null
    }

    /**
     * Synchronously abandon the current link and every scheduled
     * retry/ping, so no queued main-thread callback can reconnect
     * afterwards.
     */
    fun drop() {
        // Unlike close, this cancels the socket at once instead of a close handshake. ws is nulled
        // before cancel, so the resulting onFailure does not match and cannot book a retry.
        closed = true
        handler.removeCallbacksAndMessages(null)
        retryAtMs = 0L
        open = false
        val socket = ws
        ws = null
        socket?.cancel()
    }

    /** Send a command result. Returns false if the link is down. */
    fun sendResult(id: String, ok: Boolean, data: Any?, error: String?): Boolean =
        ws?.send(
            JSONObject()
                .put("type", "result")
                .put("id", id)
                .put("ok", ok)
                .put("data", data ?: JSONObject.NULL)
                .put("error", error ?: JSONObject.NULL)
                .toString(),
        ) ?: false

    /** Send a live JPEG frame — only if it passes [SharingGate] at
      * the moment of transmission. */
    fun sendFrame(jpegB64: String): Boolean {
        // The sharing check runs on every call, so a frame captured before sharing stopped is
        // dropped rather than sent.
        if (!SharingGate.shared.isSharing()) return false
        // Also returns false when there is no socket, or when OkHttp refuses the message, as it
        // does once the socket is closing.
        return ws?.send(
            JSONObject().put("type", "frame").put("jpeg_b64", jpegB64).toString(),
        ) ?: false
    }

    internal val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (webSocket != current()) return
            // hello must be the first frame.
            webSocket.send(
                JSONObject().put("type", "hello").put("token", token).toString(),
            )
        }

        // Frames are dispatched by type, and unknown types fall through the when. A cmd is
        // delivered on the OkHttp thread, with args defaulting to an empty object when it is
        // missing or not an object.
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val msg = JSONObject(text)
                when (msg.getString("type")) {
                    "welcome" -> {
                        // Only a welcome resets failureCount, so a socket that opens but is never
                        // welcomed keeps raising the backoff step.
                        if (webSocket != current()) return
                        failureCount = 0
                        if (!open) {
                            open = true
                            linkState = LinkState.OPEN
                            schedulePing()
                        }
                    }

                    "cmd" -> onCommand(
                        msg.getString("id"),
                        msg.getString("op"),
                        msg.optJSONObject("args") ?: JSONObject(),
                    )

                    "pong" -> Unit // nothing to do
                }
            } catch (_: Exception) {
                // Malformed frames are ignored.
            }
        }

        // A close frame from the relay is answered, so the handshake completes and onClosed fires.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        // Both ending paths act alike: the link is marked down and a retry is booked at the next
        // backoff step.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket != current()) return
            open = false
            scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket != current()) return
            open = false
            scheduleReconnect()
        }
    }

    /**
     * The failure is counted before the delay is computed, so the first retry after a lost link
     * uses step 1.
     */
    private fun scheduleReconnect() {
        if (closed) return
        failureCount += 1
        linkState = LinkState.RECONNECTING
        val delay = backoffDelayMs(failureCount)
        retryAtMs = System.currentTimeMillis() + delay
        handler.postDelayed({ if (!closed) connect() }, delay)
    }

    /** Exponential backoff with jitter: base 1s doubling up to a 60s
      * cap; the delay is picked at random between half and all of it. */
    private fun backoffDelayMs(attempt: Int): Long {
        // Attempt 1 gives exp 0, ceiling 1000 and a delay of 500 to 1000 ms. Attempt 3 gives
        // ceiling 4000 and a delay of 2000 to 4000 ms. From attempt 7 on, 1000 shl 6 is 64000,
        // capped to 60000, for a delay of 30000 to 60000 ms. Clamping exp at 30 keeps the shift
        // within a Long.
        val exp = (attempt - 1).coerceIn(0, 30)
        val ceiling = (BASE_DELAY_MS shl exp).coerceIn(BASE_DELAY_MS, MAX_DELAY_MS)
        val jitter = ceiling / 2
        // The +1 makes the upper bound reachable, because the bound of nextLong is exclusive.
        return jitter + Random.nextLong(ceiling - jitter + 1)
    }

    /**
     * Sends one ping now and schedules the next run 25 s later. Each run rechecks open, closed and
     * that its socket is still the current one, so the chain ends after close, drop or a lost link,
     * even when a reconnect is welcomed within 25 s, and the next welcome restarts it.
     */
    private fun schedulePing() {
        if (!open || closed) return
        val socket = ws
        socket?.send(JSONObject().put("type", "ping").toString())
        pingPoster?.invoke(PING_INTERVAL_MS) {
            if (open && !closed && socket == current()) schedulePing()
        } ?: handler.postDelayed(
            { if (open && !closed && socket == current()) schedulePing() },
            PING_INTERVAL_MS,
        )
    }

    companion object {
        private const val PING_INTERVAL_MS = 25_000L
        private const val BASE_DELAY_MS = 1_000L
        private const val MAX_DELAY_MS = 60_000L
    }
}
