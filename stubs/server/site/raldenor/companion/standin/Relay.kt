/*
 * Stand-in (test side) for Raldenor's relay, which can't be had here: the far end of the phone's
 * CompanionLink WebSocket at /v1/companion/ws. The first frame must be a hello with a token the
 * stand-in issued; it is answered with a welcome and that socket becomes the phone, while anything
 * else first gets its connection closed. ping gets pong, and result and frame frames are kept.
 * command sends a cmd frame with a fresh id to the phone and waits for the result with that id.
 */
package site.raldenor.companion.standin

import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONException
import org.json.JSONObject

/** The relay: one [session] per upgraded connection; [tokenIssued] tells the tokens it accepts. */
internal class Relay(
    private val sockets: LoopbackSockets,
    private val tokenIssued: (String) -> Boolean,
) {
    /** The phone's result frames, in arrival order. */
    val results = CopyOnWriteArrayList<JSONObject>()

    /** The phone's frame frames (live JPEGs), in arrival order. */
    val frames = CopyOnWriteArrayList<JSONObject>()

    /** Sockets open now, welcomed or not. */
    private val open = ConcurrentHashMap.newKeySet<Session>()

    /** The last welcomed socket still open: the one commands go to. */
    @Volatile private var phone: Session? = null

    /** The results that command calls are waiting for, by cmd id. */
    private val waiting = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    private val lastId = AtomicInteger()

    val connected: Boolean get() = open.isNotEmpty()
    val welcomed: Boolean get() = phone != null

    /** The listener for one newly upgraded connection. */
    fun session(): WebSocketListener = Session()

    /**
     * Sends `{"type":"cmd","id":..,"op":..,"args":..}` to the phone and answers with its result
     * frame: 200 with the frame as body, 409 when no phone is welcomed, 504 after [timeoutMs].
     */
    fun command(op: String, args: JSONObject, timeoutMs: Long): MockResponse {
        val to = phone ?: return MockResponse().setResponseCode(409)
        val id = "cmd-${lastId.incrementAndGet()}"
        val answer = CompletableFuture<JSONObject>()
        waiting[id] = answer
        try {
            val cmd = JSONObject().put("type", "cmd").put("id", id).put("op", op).put("args", args)
            if (!to.ws.send(cmd.toString())) return MockResponse().setResponseCode(409)
            val result = answer.get(timeoutMs, TimeUnit.MILLISECONDS)
            return MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString())
        } catch (_: TimeoutException) {
            return MockResponse().setResponseCode(504)
        } finally {
            waiting.remove(id)
        }
    }

    /** Cuts the phone's connection outright, as a lost network would; false when none is welcomed. */
    fun dropPhone(): Boolean {
        val gone = phone ?: return false
        phone = null
        gone.cut()
        return true
    }

    /** Blocks until a phone is welcomed or [timeoutMs] passes; true when one is. */
    fun awaitWelcome(timeoutMs: Long): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (phone == null && System.currentTimeMillis() < end) Thread.sleep(10)
        return phone != null
    }

    private inner class Session : WebSocketListener() {
        lateinit var ws: WebSocket
        /** The TCP connection under this socket, found through the thread that serves it. */
        private var socket: Socket? = null
        private var greeted = false

        fun cut() {
            socket?.close()
        }

        private fun gone() {
            open.remove(this)
            if (phone === this) phone = null
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            socket = sockets.current()
            open.add(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // A frame that is not JSON counts as one without a type.
            val msg = try { JSONObject(text) } catch (_: JSONException) { JSONObject() }
            val type = msg.optString("type")
            if (!greeted) {
                if (type == "hello" && tokenIssued(msg.optString("token"))) {
                    greeted = true
                    webSocket.send(JSONObject().put("type", "welcome").toString())
                    phone = this
                } else {
                    gone()
                    cut()
                }
                return
            }
            when (type) {
                "ping" -> webSocket.send(JSONObject().put("type", "pong").toString())
                "result" -> {
                    results.add(msg)
                    waiting[msg.optString("id")]?.complete(msg)
                }
                "frame" -> frames.add(msg)
            }
        }

        // The phone's close (CompanionLink.close) is answered, which completes the handshake.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            gone()
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
    }
}
