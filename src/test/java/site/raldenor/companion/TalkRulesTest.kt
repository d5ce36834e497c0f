// Rules of TalkOps, StillNeededRules, mayClearEnrollment and RestrictedRules/RestrictedSteps.
package site.raldenor.companion

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.raldenor.companion.StillNeededRules.Need
import site.raldenor.companion.TalkOps.ChatError
import site.raldenor.companion.TalkOps.ChatReply
import site.raldenor.companion.TalkOps.Missing

@RunWith(RobolectricTestRunner::class)
class TalkRulesTest {
    @Test fun detectLangArabicWinsThenLatinThenNormalisedFallback() {
        assertEquals("ar", TalkOps.detectLang("ok مرحبا", "en"))
        assertEquals("ar", TalkOps.detectLang("\uFEFC", "en"))
        assertEquals("en", TalkOps.detectLang("hi 1", "ar"))
        assertEquals("ar", TalkOps.detectLang("é 1", "ar"))
        assertEquals("en", TalkOps.detectLang("123", "fr"))
    }

    @Test fun chatBodyCapsTrimmedTextAndSendsLocationOnlyWithAFix() {
        assertNull(TalkOps.chatBody(" \n ", "en"))
        assertNotNull(TalkOps.chatBody("  " + "a".repeat(2000) + "  ", "en"))
        assertNull(TalkOps.chatBody("a".repeat(2001), "en"))
        val plain = JSONObject(TalkOps.chatBody(" hi ", "AR")!!)
        assertEquals("hi", plain.getString("text"))
        assertEquals("en", plain.getString("lang"))
        assertTrue(plain.getBoolean("can_locate"))
        assertFalse(plain.has("lat") || plain.has("lon") || plain.has("accuracy"))
        val fix = JSONObject(TalkOps.chatBody("hi", "ar", Fix(1.5, -2.5, null))!!)
        assertEquals("ar", fix.getString("lang"))
        assertEquals(1.5, fix.getDouble("lat"), 0.0)
        assertEquals(-2.5, fix.getDouble("lon"), 0.0)
        assertFalse(fix.has("accuracy"))
        val acc = JSONObject(TalkOps.chatBody("hi", "en", Fix(0.0, 0.0, 12.5f))!!)
        assertEquals(12.5, acc.getDouble("accuracy"), 0.0)
    }

    @Test fun parseReplyIsStrictAndKeepsOnlyGoogleMapsLinks() {
        for (bad in listOf(null, "[]", "<html>", "{}", """{"reply":"  "}""", """{"reply":5}""")) {
            assertNull(bad, TalkOps.parseReply(bad))
        }
        assertEquals(ChatReply("hi", "", false, null), TalkOps.parseReply("""{"reply":" hi "}"""))
        val maps = "https://www.google.com/maps/place/x"
        assertEquals(
            ChatReply("hi", " done ", true, maps),
            TalkOps.parseReply("""{"reply":"hi","outcome":" done ","need_location":true,"link":"$maps"}"""),
        )
        val loose = TalkOps.parseReply("""{"reply":"hi","need_location":"true","link":"http://www.google.com/maps/x"}""")!!
        assertFalse(loose.needLocation)
        assertNull(loose.link)
        assertNull(TalkOps.parseReply("""{"reply":"hi","link":"https://evil.example/https://www.google.com/maps/"}""")!!.link)
    }

    @Test fun errorForMapsOnlyAuthAndRateCodes() {
        assertEquals(ChatError.NOT_CONNECTED, TalkOps.errorFor(401))
        assertEquals(ChatError.NOT_CONNECTED, TalkOps.errorFor(403))
        assertEquals(ChatError.TOO_MANY, TalkOps.errorFor(429))
        assertEquals(ChatError.SERVER, TalkOps.errorFor(404))
    }

    @Test fun startCodeFromAcceptsOnlyOurLinkAndAlphabet() {
        assertEquals("ABCDEF23", TalkOps.startCodeFrom("RALDENOR", "Start", " ab-cd ef23"))
        assertNull(TalkOps.startCodeFrom("https", "start", "ABCDEF23"))
        assertNull(TalkOps.startCodeFrom("raldenor", "stop", "ABCDEF23"))
        assertNull(TalkOps.startCodeFrom(null, null, "ABCDEF23"))
        assertNull(TalkOps.startCodeFrom("raldenor", "start", null))
        assertNull(TalkOps.startCodeFrom("raldenor", "start", "ABCDEF2O"))
        assertNull(TalkOps.startCodeFrom("raldenor", "start", "ABCD_EF2"))
        assertNull(TalkOps.startCodeFrom("raldenor", "start", "ABCDEF234"))
    }

    @Test fun whatIsMissingNamesTheFirstFailingStep() {
        assertEquals(Missing.HELPER_OFF, TalkOps.whatIsMissing(false, false, true, false))
        assertEquals(Missing.NOT_CONNECTED_YET, TalkOps.whatIsMissing(true, false, true, false))
        assertEquals(Missing.STOPPED, TalkOps.whatIsMissing(true, true, true, false))
        assertEquals(Missing.WAITING_FOR_RALDENOR, TalkOps.whatIsMissing(true, true, false, false))
        assertEquals(Missing.NONE, TalkOps.whatIsMissing(true, true, false, true))
        assertTrue(TalkOps.shouldSpeakReady(Missing.NONE, false))
        assertFalse(TalkOps.shouldSpeakReady(Missing.NONE, true))
        assertFalse(TalkOps.shouldSpeakReady(Missing.STOPPED, false))
    }

    @Test fun stillNeededListsMissingInOrderAndAsksOncePerVersion() {
        assertEquals(listOf(Need.MICROPHONE, Need.CONTACTS), StillNeededRules.needs(false, false))
        assertEquals(listOf(Need.MICROPHONE), StillNeededRules.needs(false, true))
        assertEquals(listOf(Need.CONTACTS), StillNeededRules.needs(true, false))
        assertEquals(emptyList<Need>(), StillNeededRules.needs(true, true))
        val mic = listOf(Need.MICROPHONE)
        assertTrue(StillNeededRules.shouldShow(true, 3, 4, mic))
        assertFalse(StillNeededRules.shouldShow(false, 3, 4, mic))
        assertFalse(StillNeededRules.shouldShow(true, 4, 4, mic))
        assertFalse(StillNeededRules.shouldShow(true, 3, 4, emptyList()))
    }

    @Test fun mayClearEnrollmentAfterSettingsOnlyOnAnAwaitedTurnOff() {
        assertTrue(mayClearEnrollment(helperEnabled = false, awaitingHelperOff = true, returnedFromSettings = true))
        assertFalse(mayClearEnrollment(helperEnabled = false, awaitingHelperOff = false, returnedFromSettings = true))
        assertFalse(mayClearEnrollment(helperEnabled = true, awaitingHelperOff = true, returnedFromSettings = true))
        assertTrue(mayClearEnrollment(helperEnabled = false, awaitingHelperOff = false, returnedFromSettings = false))
        assertFalse(mayClearEnrollment(helperEnabled = true, awaitingHelperOff = true, returnedFromSettings = false))
    }

    @Test fun restrictedFromApi33ForSideloadsAndStepsAdvance() {
        assertFalse(RestrictedRules.likelyRestricted(32, null))
        assertTrue(RestrictedRules.likelyRestricted(33, null))
        assertTrue(RestrictedRules.likelyRestricted(34, "com.google.android.packageinstaller"))
        assertFalse(RestrictedRules.likelyRestricted(34, "com.android.vending"))
        assertEquals(1, RestrictedSteps.current(false, false, null))
        assertEquals(2, RestrictedSteps.current(true, false, null))
        assertEquals(3, RestrictedSteps.current(true, true, null))
        assertEquals(2, RestrictedSteps.current(true, true, false))
        assertEquals(3, RestrictedSteps.current(false, false, true))
    }
}
