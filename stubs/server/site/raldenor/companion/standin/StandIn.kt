/*
 * Stand-in (test side) for Raldenor's servers, which can't be had here: the pairing and talk API
 * (POST /v1/companion/register, POST /v1/companion/chat) and the relay (/v1/companion/ws, see
 * Relay), on one okhttp MockWebServer at 127.0.0.1 on the port that the companion.api setting
 * names, the same setting that points the app's BuildConfig.DEFAULT_API here. Pairing accepts only
 * the codes it issued, once each; chat answers only tokens it issued, with a plain stand-in of the
 * helper's brain computed from the body; POST /control/cmd lets a test command the phone through
 * the relay. Everything it was sent is kept for the tests to read.
 */
package site.raldenor.companion.standin

import android.os.Looper
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONException
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in servers. Get the one instance with [StandIn.start]; it serves until the JVM ends.
 */
class StandIn private constructor(private val port: Int) {
    private val random = SecureRandom()
    private val sockets = LoopbackSockets()
    /** Codes issued and not yet redeemed. */
    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val overrides = ConcurrentHashMap<String, MockResponse>()
    private val chats = CopyOnWriteArrayList<JSONObject>()
    private val registered = CopyOnWriteArrayList<JSONObject>()
    private val relay = Relay(sockets) { it in tokens }
    private val server = MockWebServer().apply {
        serverSocketFactory = sockets
        dispatcher = Routes()
    }
    private val controlClient = OkHttpClient.Builder()
        .readTimeout(CONTROL_TIMEOUT_MS + 5_000, TimeUnit.MILLISECONDS)
        .build()

    /** Every chat request body, in arrival order (those refused with 401 too). */
    val chatRequests: List<JSONObject> get() = chats

    /** Every successful pairing: `{code, device_name, token, device_id}`, in order. */
    val registrations: List<JSONObject> get() = registered

    /** The phone's `result` frames over the relay, in arrival order. */
    val results: List<JSONObject> get() = relay.results

    /** The phone's `frame` frames (`{type, jpeg_b64}`) over the relay, in arrival order. */
    val frames: List<JSONObject> get() = relay.frames

    /** True while a relay socket is open, welcomed or not. */
    val phoneConnected: Boolean get() = relay.connected

    /** True while a welcomed phone is connected to the relay. */
    val phoneWelcomed: Boolean get() = relay.welcomed

    /** A fresh 8-character pairing code that register accepts once; it is printed. */
    fun issueCode(): String {
        val code = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        codes.add(code)
        println("Stand-in pairing code: $code")
        return code
    }

    /** A fresh token that chat and the relay accept, for tests that store one without pairing. */
    fun issueToken(): String = hex(16).also { tokens.add(it) }

    /**
     * Commands the phone through the relay (POST /control/cmd) and returns its result frame
     * `{type, id, ok, data, error}`. Throws when no phone is welcomed (409) or no result came in
     * time (504). Called on Robolectric's main thread it keeps running the main looper's due tasks
     * while it waits; when the answer needs taps or the clock, call it from another thread.
     */
    fun control(op: String, args: JSONObject = JSONObject()): JSONObject {
        val request = Request.Builder()
            .url("http://127.0.0.1:$port$CONTROL")
            .post(JSONObject().put("op", op).put("args", args).toString().toRequestBody(JSON))
            .build()
        val call = FutureTask {
            controlClient.newCall(request).execute().use { it.code to it.body!!.string() }
        }
        Thread(call, "stand-in control").start()
        val main = Looper.getMainLooper()
        while (!call.isDone) {
            if (main != null && main.isCurrentThread) shadowOf(main).idle()
            Thread.sleep(5)
        }
        val (code, body) = call.get()
        check(code == 200) { "control $op: HTTP $code" }
        return JSONObject(body)
    }

    /** Blocks until a phone is welcomed on the relay or [timeoutMs] passes; true when one is. */
    fun awaitWelcome(timeoutMs: Long = 5_000): Boolean = relay.awaitWelcome(timeoutMs)

    /** Closes the welcomed phone's relay connection from the server side; false when none is. */
    fun dropPhone(): Boolean = relay.dropPhone()

    /**
     * From now on answers [path] (e.g. "/v1/companion/chat") with [response] instead of the
     * computed answer (a status, a bad body, or `SocketPolicy.DISCONNECT_AFTER_REQUEST` for no
     * connection); null goes back to the computed answer.
     */
    fun respondWith(path: String, response: MockResponse?) {
        if (response == null) overrides.remove(path) else overrides[path] = response
    }

    /** Forgets the kept requests, results and frames and every [respondWith]; codes and tokens stay. */
    fun reset() {
        chats.clear()
        registered.clear()
        relay.results.clear()
        relay.frames.clear()
        overrides.clear()
    }

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun json(body: JSONObject, code: Int = 200): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun register(body: JSONObject): MockResponse {
        val code = body.optString("code")
        if (!codes.remove(code)) return json(JSONObject().put("error", "invalid_code"), 400)
        val token = issueToken()
        val deviceId = "dev-${hex(6)}"
        registered.add(
            JSONObject()
                .put("code", code)
                .put("device_name", body.opt("device_name"))
                .put("token", token)
                .put("device_id", deviceId),
        )
        return json(JSONObject().put("token", token).put("device_id", deviceId))
    }

    /** The stand-in brain: it repeats the text, and a question about a place needs lat/lon. */
    private fun chat(authorization: String?, body: JSONObject): MockResponse {
        chats.add(body)
        val token = authorization?.removePrefix("Bearer ")
        if (token == null || token !in tokens) {
            return json(JSONObject().put("error", "unauthorized"), 401)
        }
        val text = body.optString("text")
        val place = PLACE_WORDS.containsMatchIn(text)
        val located = body.has("lat") && body.has("lon")
        return json(
            if (place && !located) {
                JSONObject()
                    .put("reply", "To answer that I need to know where you are.")
                    .put("outcome", "need_location")
                    .put("need_location", true)
                    .put("link", JSONObject.NULL)
            } else {
                JSONObject()
                    .put("reply", "You said: $text")
                    .put("outcome", "answered")
                    .put("need_location", false)
                    .put(
                        "link",
                        if (place) {
                            "https://www.google.com/maps/search/?api=1&query=" +
                                "${body.getDouble("lat")},${body.getDouble("lon")}"
                        } else {
                            JSONObject.NULL
                        },
                    )
            },
        )
    }

    private inner class Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path?.substringBefore('?') ?: return MockResponse().setResponseCode(404)
            overrides[path]?.let { return it }
            if (path == WS && request.method == "GET") {
                return MockResponse().withWebSocketUpgrade(relay.session())
            }
            if (request.method != "POST") return MockResponse().setResponseCode(405)
            val body = try {
                JSONObject(request.body.readUtf8())
            } catch (_: JSONException) {
                return MockResponse().setResponseCode(400)
            }
            return when (path) {
                REGISTER -> register(body)
                CHAT -> chat(request.getHeader("Authorization"), body)
                CONTROL -> relay.command(
                    body.optString("op"),
                    body.optJSONObject("args") ?: JSONObject(),
                    CONTROL_TIMEOUT_MS,
                )
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    companion object {
        private const val REGISTER = "/v1/companion/register"
        private const val CHAT = "/v1/companion/chat"
        private const val WS = "/v1/companion/ws"
        private const val CONTROL = "/control/cmd"
        private const val CONTROL_TIMEOUT_MS = 10_000L
        /** The alphabet of TalkOps' START_CODE: no I, L, O, 0 or 1. */
        private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        private val PLACE_WORDS = Regex("""\b(where|near|nearest|nearby)\b""", RegexOption.IGNORE_CASE)
        private val JSON = "application/json".toMediaType()

        private var running: StandIn? = null

        /**
         * Starts the stand-ins once per class loader, on 127.0.0.1 at the port of the
         * `companion.api` system property (the app's setting), and returns them; later calls
         * return the running one.
         */
        @JvmStatic
        @Synchronized
        fun start(): StandIn = running ?: run {
            val api = System.getProperty("companion.api")
                ?: error("companion.api is not set (pom.xml sets it for surefire)")
            val port = URI(api).port
            require(port > 0) { "companion.api names no port: $api" }
            StandIn(port).also {
                it.server.start(InetAddress.getByName("127.0.0.1"), port)
                running = it
            }
        }
    }
}
