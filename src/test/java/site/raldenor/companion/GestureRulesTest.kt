// Rules of GestureOps (citations, parsing, geometry, app and screen matching), ScreenNode and TalkBubbleDrag.
package site.raldenor.companion

import org.junit.Assert.*
import org.junit.Test
import site.raldenor.companion.GestureOps.AppCandidate
import site.raldenor.companion.GestureOps.LongPress
import site.raldenor.companion.GestureOps.Scroll
import site.raldenor.companion.GestureOps.Swipe
import site.raldenor.companion.GestureOps.Wait
import site.raldenor.companion.TalkBubbleDrag as D

class GestureRulesTest {
    private val ok = "task:t1:step:12:cls:confirm:h:0123abcd"

    @Test fun citationMustBeWellFormedNotForbiddenAndAgree() {
        assertEquals(ok, GestureOps.acceptedCite(" $ok", "$ok "))
        assertEquals(ok, GestureOps.acceptedCite(null, ok))
        assertEquals(ok, GestureOps.acceptedCite(ok, " "))
        assertNull(GestureOps.acceptedCite(ok, ok.replace("confirm", "free")))
        assertNull(GestureOps.acceptedCite(null, null))
        assertTrue(GestureOps.citeOk("task:t1:step:1:cls:free:h:" + "F".repeat(64)))
        for (bad in listOf(
            ok.replace("confirm", "forbidden"), ok.replace("t1", "t 1"), ok.replace("12", "1234567"),
            ok.dropLast(1), ok + "z", "x$ok", "task:t1:step:1:cls:free:h:" + "F".repeat(65),
        )) assertFalse(bad, GestureOps.citeOk(bad))
        assertEquals("op not allowed: tap", GestureOps.newCommandRefusal("tap", ok, null, true, true))
        assertEquals(GestureOps.ERR_PAUSED, GestureOps.newCommandRefusal("scroll", ok, null, false, true))
        assertEquals(GestureOps.ERR_CONSENT, GestureOps.newCommandRefusal("swipe", ok, null, false, false))
        assertEquals(GestureOps.ERR_CITE, GestureOps.newCommandRefusal("swipe", null, null, true, false))
        assertNull(GestureOps.newCommandRefusal("open_app", ok, ok, true, false))
    }

    @Test fun parsersRefuseOutOfBoundsAndClampDurations() {
        assertNull(GestureOps.parseScroll("sideways", false, 0))
        assertEquals(Scroll("up", null), GestureOps.parseScroll("up", false, -1))
        assertEquals(Scroll("down", 5000), GestureOps.parseScroll("down", true, 5000))
        assertNull(GestureOps.parseScroll("down", true, 5001))
        assertNull(GestureOps.parseScroll("down", true, -1))
        assertEquals(Swipe(0f, 0f, 16000f, 1f, 300L), GestureOps.parseSwipe(0.0, 0.0, 16000.0, 1.0, 0))
        assertNull(GestureOps.parseSwipe(Double.NaN, 0.0, 1.0, 1.0, 300))
        assertNull(GestureOps.parseSwipe(0.0, -1.0, 1.0, 1.0, 300))
        assertNull(GestureOps.parseSwipe(0.0, 0.0, 16000.5, 1.0, 300))
        assertNull(GestureOps.parseSwipe(5.0, 5.0, 5.0, 5.0, 300))
        assertEquals(listOf(50L, 2000L, 700L), listOf(10, 5000, 700).map(GestureOps::clampDuration))
        assertEquals(LongPress(7, null, null), GestureOps.parseLongPress(true, 7, true, Double.NaN, true, 1.0))
        assertNull(GestureOps.parseLongPress(true, 5001, true, 1.0, true, 1.0))
        assertNull(GestureOps.parseLongPress(false, 0, true, 1.0, false, 0.0))
        assertEquals(LongPress(null, 1f, 2f), GestureOps.parseLongPress(false, 0, true, 1.0, true, 2.0))
        assertNull(GestureOps.parseWait(" ", "", 3000))
        assertNull(GestureOps.parseWait("settings", null, 3000))
        assertNull(GestureOps.parseWait(null, "a b", 3000))
        assertEquals(Wait("com.example", null, 200), GestureOps.parseWait(" com.example ", " ", 50))
        assertEquals(Wait(null, "com.x:id/go", 10000), GestureOps.parseWait(null, "com.x:id/go", 60000))
    }

    @Test fun scrollGeometryAndScreenBounds() {
        assertArrayEquals(floatArrayOf(540f, 422.4f, 540f, 1497.6f), GestureOps.scrollVector("up", 1080f, 1920f), 0.01f)
        assertArrayEquals(floatArrayOf(540f, 1497.6f, 540f, 422.4f), GestureOps.scrollVector("down", 1080f, 1920f), 0.01f)
        assertArrayEquals(floatArrayOf(237.6f, 960f, 842.4f, 960f), GestureOps.scrollVector("left", 1080f, 1920f), 0.01f)
        assertArrayEquals(floatArrayOf(842.4f, 960f, 237.6f, 960f), GestureOps.scrollVector("right", 1080f, 1920f), 0.01f)
        assertNotNull(GestureOps.scrollVector("up", 48f, 48f))
        assertNull(GestureOps.scrollVector("up", 47.9f, 1920f))
        assertNull(GestureOps.scrollVector("diag", 1080f, 1920f))
        assertEquals(listOf(true, false, true, false, null), listOf("down", "up", "right", "left", "x").map(GestureOps::scrollForward))
        assertTrue(GestureOps.withinScreen(1080f, 1920f, 1080, 1920))
        assertFalse(GestureOps.withinScreen(1080.5f, 0f, 1080, 1920))
        assertFalse(GestureOps.withinScreen(0f, -0.5f, 1080, 1920))
        assertFalse(GestureOps.withinScreen(0f, 0f, 0, 1920))
    }

    @Test fun matchAppNeedsOneDistinctLaunchableExactLabel() {
        val maps = AppCandidate(" Maps ", "com.a", "A")
        assertEquals(maps, GestureOps.matchApp("MAPS", listOf(maps, maps.copy(label = "maps"), AppCandidate("Maps", "", "X"))))
        assertNull(GestureOps.matchApp("maps", listOf(maps, AppCandidate("Maps", "com.a", "B"))))
        assertNull(GestureOps.matchApp("map", listOf(maps)))
        assertNull(GestureOps.matchApp(" ", listOf(AppCandidate(" ", "com.c", "C"))))
        val long = "a".repeat(81)
        assertNull(GestureOps.matchApp(long, listOf(AppCandidate(long, "com.c", "C"))))
    }

    @Test fun screenMatchesNeedsEveryRequestedSelectorAndOne() {
        assertFalse(GestureOps.screenMatches("com.a", null, true, false))
        assertTrue(GestureOps.screenMatches("com.a", "com.a", false, false))
        assertFalse(GestureOps.screenMatches("com.b", "com.a", true, true))
        assertFalse(GestureOps.screenMatches("com.a", "com.a", false, true))
        assertTrue(GestureOps.screenMatches(null, null, true, true))
    }

    @Test fun secretFieldsAreNamedByIdHintOrDescriptionOfEditables() {
        fun secret(id: String? = null, hint: String? = null, desc: String? = null, editable: Boolean = true,
                   cls: String? = null, password: Boolean = false, text: String? = null) =
            ScreenNode.isSecretField(password, editable, true, id, hint, desc, cls, text)
        assertTrue(secret(password = true, editable = false))
        assertTrue(secret(id = "com.app:id/pinCode"))
        assertTrue(secret(hint = "otp_input"))
        assertTrue(secret(desc = "Card number"))
        assertTrue(secret(id = "oneTimeCode"))
        assertFalse(secret(id = "spinner", hint = "Choose", desc = "Topic"))
        assertFalse(secret(text = "password"))
        assertFalse(secret(id = "password", editable = false, cls = "android.widget.TextView"))
        assertTrue(secret(id = "password", editable = false, cls = "android.widget.EditText"))
    }

    @Test fun fieldsLeaveOutSecretTextAndNulls() {
        assertEquals(
            mapOf("index" to 3, "view_id" to "id/pin", "class" to "EditText", "clickable" to false,
                "editable" to true, "bounds" to listOf(1, 2, 3, 4), "secret" to true),
            ScreenNode.fields(3, "1234", null, "id/pin", null, "EditText", false, true, 1, 2, 3, 4, true),
        )
        val plain = ScreenNode.fields(0, "hi", "d", null, "com.a", null, true, false, 0, 0, 0, 0, false)
        assertEquals("hi", plain["text"])
        assertEquals("d", plain["description"])
        assertEquals("com.a", plain["package"])
    }

    @Test fun bubbleClampsSnapsAndMapsFractions() {
        assertEquals(24 to 1698, D.clamp(-5, 5000, 1080, 1920, 168, 24, 10, 30))
        assertEquals(888 to 34, D.clamp(2000, 0, 1080, 1920, 168, 24, 10, 30))
        assertEquals(24 to 24, D.clamp(50, 50, 100, 100, 168, 24, 0, 0))
        assertEquals(888, D.snapX(456, 1080, 168, 24))
        assertEquals(24, D.snapX(455, 1080, 168, 24))
        assertEquals(888, D.otherSide(24, 1080, 168, 24))
        assertEquals(24, D.otherSide(888, 1080, 168, 24))
        assertEquals(0.5f to 0.5f, D.toFractions(456, 876, 1080, 1920, 168))
        assertEquals(1f to 0f, D.toFractions(2000, -5, 1080, 1920, 168))
        assertEquals(0f to 0f, D.toFractions(5, 5, 100, 168, 168))
        assertEquals(304 to 876, D.fromFractions(1 / 3f, 0.5f, 1080, 1920, 168))
        assertEquals(912 to 0, D.fromFractions(1.5f, -1f, 1080, 1920, 168))
        assertEquals(0 to 0, D.fromFractions(0.5f, 0.5f, 100, 100, 168))
        assertEquals(80, D.moveVertical(100, 50, true, 80, 500))
        assertEquals(150, D.moveVertical(100, 50, false, 80, 500))
        assertEquals(80, D.moveVertical(100, 50, false, 80, 60))
        assertTrue(D.isDrag(15f, -20f, 24))
        assertFalse(D.isDrag(24f, 0f, 24))
    }
}
