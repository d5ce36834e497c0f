// Rules of ConfirmSession, FormSession, FormOps and MessageOps.ttlClamp/normName.
package site.raldenor.companion

import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test
import site.raldenor.companion.ConfirmSession.Companion.headerMatches
import site.raldenor.companion.FormOps.Field

class ConfirmRulesTest {
    private var t = 1000L
    private val s = ConfirmSession { t }
    private val cite = "task:t1:step:1:cls:free:h:0123abcd"

    private fun approve() {
        assertTrue(s.begin("a", "Ann", "hi", 60))
        assertEquals("send", s.answer("a", true))
    }

    @Test fun beginIsSingleFlightAndExpiryIsInclusive() {
        assertFalse(s.begin("a", " ", "hi", 60))
        assertFalse(s.begin("a", "Ann", "x".repeat(1001), 60))
        assertTrue(s.begin("a", "Ann", "x".repeat(1000), 5))
        assertFalse(s.begin("b", "Bob", "hi", 60))
        assertEquals("a", s.pending!!.id)
        t = 10_999; assertNotNull(s.pending)
        t = 11_000; assertNull(s.pending)
        assertTrue(s.begin("b", "Bob", "hi", 999))
        t += 299_999; assertNotNull(s.pending)
        t += 1; assertNull(s.pending)
    }

    @Test fun answerResolvesOnlyTheParkedIdOnceAndExpiryBeatsSend() {
        s.begin("a", "Ann", "hi", 60)
        assertNull(s.answer("b", true)); assertNotNull(s.pending)
        assertEquals("cancel", s.answer("a", false)); assertNull(s.answer("a", true))
        assertFalse(s.consumeApproval("Ann", "hi"))
        s.begin("c", "Ann", "hi", 10); t += 10_000
        assertEquals("timeout", s.answer("c", true)); assertFalse(s.consumeApproval("Ann", "hi"))
        s.begin("d", "Ann", "hi", 60)
        assertNull(s.timeout("x")); assertEquals("timeout", s.timeout("d")); assertNull(s.answer("d", true))
        s.begin("e", "Ann", "hi", 60)
        assertEquals("e", s.clear()); assertNull(s.clear())
    }

    @Test fun approvalIsSingleUseVerbatimAndFreshForTwoMinutes() {
        approve(); assertTrue(s.consumeApproval("Ann", "hi")); assertFalse(s.consumeApproval("Ann", "hi"))
        approve(); assertFalse(s.consumeApproval("Ann", "hi ")); assertFalse(s.consumeApproval("Ann", "hi"))
        approve(); assertFalse(s.consumeApproval("Bob", "hi"))
        approve(); assertFalse(s.consumeApproval("Ann", null))
        approve(); t += 120_000; assertTrue(s.consumeApproval("Ann", "hi"))
        approve(); t += 120_001; assertFalse(s.consumeApproval("Ann", "hi"))
        approve(); s.begin("b", "Ann", "hi", 60); assertFalse(s.consumeApproval("Ann", "hi")); s.clear()
        approve(); s.clear(); assertFalse(s.consumeApproval("Ann", "hi"))
    }

    @Test fun headerMatchesByDigitsIdentityOrNormalisedName() {
        val r = "Ann (Work) (12 34)"
        assertTrue(headerMatches("+12-34", r))
        assertFalse(headerMatches("Ann (Work)", r))
        assertTrue(headerMatches("Ann (Work)", r, "Ann 0012-34"))
        assertTrue(headerMatches("Ann (Work)", r, "+1.2 34"))
        assertFalse(headerMatches("Ann (Work)", r, "Ann 991234"))
        assertFalse(headerMatches("Bob", r, "1234"))
        assertTrue(headerMatches(" ann  LEE ", "Ann Lee"))
        assertFalse(headerMatches("Ann", "Ann Lee"))
        assertFalse(headerMatches(" ", " "))
    }

    @Test fun messageTtlClampsAndNamesNormalise() {
        assertEquals(10, MessageOps.ttlClamp(9))
        assertEquals(60, MessageOps.ttlClamp(60))
        assertEquals(300, MessageOps.ttlClamp(301))
        assertEquals("ann b lee", MessageOps.normName(" Ann \t B\nLEE "))
    }

    @Test fun formSessionBeginsOnceAndDowngradesAMismatchedSend() {
        val f = FormSession { t }
        val fields = listOf(Field("Date", "Monday"))
        assertFalse(f.begin(" ", "Trip", fields, 60))
        assertFalse(f.begin("a", " ", fields, 60))
        assertFalse(f.begin("a", "Trip", emptyList(), 60))
        assertTrue(f.begin("a", " Trip ", fields, 1))
        val hash = f.pending!!.hash
        assertEquals(FormOps.fieldsHash("Trip", fields), hash)
        assertFalse(f.begin("b", "Trip", fields, 60))
        t = 10_999; assertNotNull(f.pending)
        assertNull(f.answer("b", true, hash)); assertNotNull(f.pending)
        assertEquals("cancel", f.answer("a", true, "x")); assertNull(f.answer("a", true, hash))
        f.begin("a", "Trip", fields, 60); assertEquals("send", f.answer("a", true, hash))
        f.begin("a", "Trip", fields, 60); assertEquals("cancel", f.answer("a", false, hash))
        f.begin("a", "Trip", fields, 999); t += 300_000; assertNull(f.pending)
        assertEquals("timeout", f.answer("a", true, hash))
        f.begin("c", "Trip", fields, 60)
        assertNull(f.timeout("x")); assertEquals("timeout", f.timeout("c")); assertNull(f.timeout("c"))
        f.begin("d", "Trip", fields, 10); t += 10_000
        assertEquals("d", f.clear()); assertNull(f.clear())
    }

    @Test fun formRefusalChecksOpPauseSharingCitationInOrder() {
        assertEquals("op not allowed: x", FormOps.refusal("x", null, null, false, true))
        assertEquals("paused_by_user", FormOps.refusal("type_field", null, null, false, true))
        assertEquals("consent_required", FormOps.refusal("type_field", cite, null, false, false))
        assertEquals("citation_required", FormOps.refusal("confirm_form", cite, "task:t2:step:1:cls:free:h:0123abcd", true, false))
        assertNull(FormOps.refusal("confirm_form", null, cite, true, false))
    }

    @Test fun parseFieldsIsAllOrNothing() {
        assertEquals(listOf(Field("Name", "Ann"), Field("Age", "3")), FormOps.parseFields(listOf(" Name " to " Ann ", "Age" to "3")))
        assertEquals(20, FormOps.parseFields((1..20).map { "L$it" to "v" })!!.size)
        for (bad in listOf(
            emptyList(),
            (1..21).map { "L$it" to "v" },
            listOf("Name" to "Ann", "Age" to null),
            listOf("Na\tme" to "Ann"),
            listOf("Name" to "A\nn"),
            listOf("a".repeat(61) to "v"),
            listOf("Name" to "v".repeat(501)),
            listOf("Name" to "  "),
            listOf("Name" to "Ann", " name" to "Bo"),
        )) assertNull(bad.toString(), FormOps.parseFields(bad))
        assertNotNull(FormOps.parseFields(listOf("a".repeat(60) to "v".repeat(500))))
        assertTrue(FormOps.validTitle(" " + "a".repeat(80) + " "))
        assertFalse(FormOps.validTitle("a".repeat(81)))
        assertFalse(FormOps.validTitle("Tr\u0007ip"))
        assertFalse(FormOps.validTitle(null))
    }

    @Test fun fieldsHashLengthPrefixesUtf8BytesOfEveryPart() {
        fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha("v14:Trip2:ab1:c"), FormOps.fieldsHash("Trip", listOf(Field("ab", "c"))))
        assertEquals(sha("v12:é"), FormOps.fieldsHash("é", emptyList()))
    }
}
