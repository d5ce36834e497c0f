// Rules of SharingGate (prompting, consent, pause) and CompanionLink (welcome, stale sockets, backoff, frame gate).
package site.raldenor.companion

import android.os.Looper
import java.io.IOException
import java.time.Duration
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {
    private var t = 0L
    private val gate = SharingGate { t }

    private class FakeWs : WebSocket {
        val sent = mutableListOf<String>()
        fun types() = sent.map { JSONObject(it).getString("type") }
        override fun request() = Request.Builder().url("https://relay.example/").build()
        override fun queueSize() = 0L
        override fun send(text: String): Boolean { sent += text; return true }
        override fun send(bytes: ByteString) = false
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    private val welcome = """{"type":"welcome"}"""
    private val pings = mutableListOf<() -> Unit>()
    private val cmds = mutableListOf<String>()
    private val link = CompanionLink("tok", onCommand = { id, op, args -> cmds += "$id/$op/$args" })
        .also { l -> l.pingPoster = { ms, run -> assertEquals(25_000L, ms); pings += run } }
    private val on get() = link.listener
    private fun opened(ws: WebSocket) =
        Response.Builder().request(ws.request()).protocol(Protocol.HTTP_1_1).code(101).message("").build()

    @After fun resetShared() = SharingGate.shared.restore(false)

    @Test fun promptWaitsOutRepeatAndDeclineCooldown() {
        assertTrue(gate.shouldPrompt())
        t = 10_000; assertFalse(gate.shouldPrompt())
        t = 30_000; assertTrue(gate.shouldPrompt())
        gate.decline()
        t += 299_999; assertFalse(gate.shouldPrompt())
        t += 1; assertTrue(gate.shouldPrompt())
        gate.decline(); gate.resume(); assertTrue(gate.shouldPrompt())
        t += 60_000; gate.decline(); assertTrue(gate.allow(true)); gate.end(); assertTrue(gate.shouldPrompt())
        t += 60_000; gate.allow(true); assertFalse(gate.shouldPrompt())
        gate.stop(); assertFalse(gate.shouldPrompt())
    }

    @Test fun sharingNeedsTheIndicatorAndPauseWins() {
        val seen = mutableListOf<Pair<Boolean, Boolean>>()
        gate.onChange = { s, p -> seen += s to p }
        assertEquals(GateDecision.CONSENT_REQUIRED, gate.decide("read_screen"))
        assertFalse(gate.allow(false)); assertFalse(gate.isSharing())
        assertTrue(gate.allow(true)); assertEquals(GateDecision.ALLOW, gate.decide("read_screen"))
        assertTrue(gate.allow(true))
        assertFalse(gate.allow(false)); assertFalse(gate.isSharing())
        gate.allow(true); gate.stop()
        assertEquals(GateDecision.PAUSED, gate.decide("read_screen"))
        assertFalse(gate.allow(true)); assertFalse(gate.isSharing())
        gate.resume(); assertEquals(GateDecision.CONSENT_REQUIRED, gate.decide("read_screen"))
        gate.restore(true); assertEquals(GateDecision.PAUSED, gate.decide("read_screen"))
        gate.end()
        assertEquals(listOf(true to false, false to false, true to false, false to true, false to false, false to true), seen)
        gate.onChange = { _, _ -> error("listener fails") }
        gate.resume(); assertFalse(gate.isPaused())
    }

    @Test fun welcomeOnTheCurrentSocketResetsFailuresAndStartsOnePingLoop() {
        val a = FakeWs(); link.ws = a
        on.onOpen(a, opened(a))
        assertEquals(listOf("hello"), a.types()); assertEquals("tok", JSONObject(a.sent[0]).getString("token"))
        on.onFailure(a, IOException(), null)
        assertEquals(1, link.attempts); assertEquals(LinkState.RECONNECTING, link.state)
        val b = FakeWs(); link.ws = b
        on.onMessage(b, welcome); on.onMessage(b, welcome)
        assertEquals(0, link.attempts); assertEquals(LinkState.OPEN, link.state); assertTrue(link.isOpen())
        assertEquals(listOf("ping"), b.types()); assertEquals(1, pings.size)
        pings.removeAt(0)(); assertEquals(listOf("ping", "ping"), b.types())
        on.onClosed(b, 1000, ""); assertFalse(link.isOpen()); assertEquals(1, link.attempts)
        val c = FakeWs(); link.ws = c; on.onMessage(c, welcome)
        pings.removeAt(0)(); assertEquals(2, b.sent.size)
        assertEquals(listOf("ping"), c.types()); assertEquals(1, pings.size)
    }

    @Test fun eventsOfAReplacedSocketChangeNothing() {
        val old = FakeWs(); val cur = FakeWs(); link.ws = cur
        on.onOpen(old, opened(old)); on.onMessage(old, welcome)
        assertTrue(old.sent.isEmpty()); assertFalse(link.isOpen()); assertEquals(LinkState.CONNECTING, link.state)
        on.onMessage(cur, welcome)
        on.onFailure(old, IOException(), null); on.onClosed(old, 1000, "")
        assertTrue(link.isOpen()); assertEquals(0, link.attempts); assertEquals(0L, link.nextRetryAtMs)
        on.onFailure(cur, IOException(), null); on.onMessage(old, welcome)
        assertEquals(1, link.attempts); assertEquals(LinkState.RECONNECTING, link.state)
    }

    @Test fun failuresBackOffExponentiallyUntilCloseCancelsTheRetry() {
        val s = FakeWs(); link.ws = s
        fun fail(): Long {
            val t0 = System.currentTimeMillis()
            on.onFailure(s, IOException(), null)
            return link.nextRetryAtMs - t0
        }
        assertTrue(fail() in 500L..1050L)
        assertTrue(fail() in 1000L..2050L)
        repeat(4) { fail() }
        assertTrue(fail() in 30_000L..60_050L)
        link.close(); assertEquals(0L, link.nextRetryAtMs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertNull(link.ws)
    }

    @Test fun commandsAreDispatchedAndMalformedFramesIgnored() {
        val s = FakeWs(); link.ws = s
        on.onMessage(s, """{"type":"cmd","id":"1","op":"scroll","args":{"a":1}}""")
        on.onMessage(s, """{"type":"cmd","id":"2","op":"swipe","args":5}""")
        on.onMessage(s, """{"type":"cmd","op":"swipe"}""")
        on.onMessage(s, "not json")
        assertEquals(listOf("1/scroll/{\"a\":1}", "2/swipe/{}"), cmds)
    }

    @Test fun framesGoOutOnlyWhileSharing() {
        val s = FakeWs(); link.ws = s
        assertFalse(link.sendFrame("AAA")); assertTrue(s.sent.isEmpty())
        SharingGate.shared.allow(true)
        assertTrue(link.sendFrame("AAA"))
        assertEquals("AAA", JSONObject(s.sent.single()).getString("jpeg_b64"))
        SharingGate.shared.end()
        assertFalse(link.sendFrame("BBB")); assertEquals(1, s.sent.size)
    }
}
