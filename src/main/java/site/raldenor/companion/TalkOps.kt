/*
 * Turns user text and server replies into plain values without holding any state. detectLang picks
 * the dialog language from the typed text, and that language feeds both localeTag and chatBody.
 * The body is posted to CHAT_PATH, and the answer comes back through parseReply or, on a failing
 * status, through errorFor. startCodeFrom reduces deep-link parts to a bind code, and
 * whatIsMissing ranks the readiness flags into the Missing value that shouldSpeakReady takes.
 */
package site.raldenor.companion

import org.json.JSONObject

/**
 * Phone-free conversation logic: Arabic-text detection for the locale
 * pick, the JSON body of the POST /v1/companion/chat call, strict reply
 * parsing, the single place an HTTP failure becomes a [ChatError], the
 * raldenor://start bind deep-link parse, and the fixed-order
 * nothing-is-wrong chain.
 *
 * Location fields: the chat body carries lat/lon (and accuracy when
 * known) only when a [Fix] is given; without one those fields are absent.
 *
 * Reply fields: `reply` is required and a missing or blank one makes the
 * whole reply unreadable. `outcome` defaults to an empty string,
 * `need_location` to false, and `link` to null.
 */
object TalkOps {

    const val CHAT_PATH = "/v1/companion/chat"

    /** Hard cap on one message. */
    const val MAX_TEXT = 2000

    /** The bind code: eight characters from an alphabet without look-alikes. */
    private val START_CODE = Regex("""^[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}$""")

    /**
     * errorFor never returns OFFLINE, and nothing in this object produces it.
     */
    enum class ChatError { NOT_CONNECTED, TOO_MANY, SERVER, OFFLINE }

    /** Just enough of the server's reply to render a turn: its words, the
     *  outcome tag, whether the server asks for a location, and an
     *  optional maps link. */
    data class ChatReply(
        val reply: String,
        val outcome: String,
        val needLocation: Boolean = false,
        val link: String? = null,
    )

    /** Any Arabic-script character decides `ar`; otherwise any Latin
     *  letter decides `en`; otherwise the normalised [fallback]. */
    fun detectLang(text: String, fallback: String): String {
        /**
         * A Latin letter only sets this flag and the scan goes on, so one Arabic character
         * anywhere still wins: "ok مرحبا" gives ar.
         */
        var latin = false
        for (ch in text) {
            // The ranges are the Arabic, Arabic Supplement and the two Arabic Presentation Forms
            // blocks. Only ASCII letters count as Latin, so "é" alone falls through to the
            // fallback.
            when (ch.code) {
                in 0x0600..0x06FF, in 0x0750..0x077F,
                in 0xFB50..0xFDFF, in 0xFE70..0xFEFF -> return "ar"
                in 'A'.code..'Z'.code, in 'a'.code..'z'.code -> latin = true
                else -> {}
            }
        }
        /**
         * Text with neither script, such as digits or emoji, takes the fallback reduced to ar or
         * en: "123" with fallback "fr" gives en.
         */
        return when {
            latin -> "en"
            else -> normaliseLang(fallback)
        }
    }

    /** The speech locale tag for a dialog language. */
    fun localeTag(lang: String): String = if (lang == "ar") "ar-SA" else "en-US"

    /** The JSON body for POST /companion/chat (null on empty/oversized).
     *  A [fix] adds the lat/lon pair and, when known, its accuracy; null
     *  means those fields are absent from the body. */
    fun chatBody(text: String, lang: String, fix: Fix? = null): String? {
        // The trimmed text is both the one checked against MAX_TEXT and the one sent, so padding
        // never counts toward the cap.
        val trimmed = text.trim()
        // Length counts UTF-16 chars, so exactly 2000 passes and 2001 returns null.
        if (trimmed.isBlank() || trimmed.length > MAX_TEXT) return null
        // toString() escapes the text, so quotes or newlines in a message stay inside the "text"
        // string.
        return JSONObject().apply {
            put("text", trimmed)
            put("lang", normaliseLang(lang))
            // can_locate is true on every body, with or without a fix.
            put("can_locate", true)
            if (fix != null) {
                put("lat", fix.lat)
                put("lon", fix.lon)
                // When accuracy is null the key is left out rather than sent as JSON null.
                if (fix.accuracy != null) put("accuracy", fix.accuracy)
            }
        }.toString()
    }

    /** The reply, or null on every malformed shape — an empty/blank reply
     *  is a malformed reply. The optional `link` is kept ONLY as an
     *  https://www.google.com/maps/ URL; anything else parses to null. */
    fun parseReply(body: String?): ChatReply? {
        if (body == null) return null
        return try {
            val json = JSONObject(body)
            // opt…, never get…: an absent key reads as null instead of throwing.
            val text = (json.opt("reply") as? String)?.trim() ?: return null
            if (text.isBlank()) return null
            // need_location counts only as the JSON boolean true, so the string "true" or the
            // number 1 reads as false. outcome is kept untrimmed.
            ChatReply(
                text,
                (json.opt("outcome") as? String) ?: "",
                json.opt("need_location") == true,
                (json.opt("link") as? String)?.takeIf {
                    it.startsWith("https://www.google.com/maps/")
                },
            )
        } catch (_: Exception) {
            // JSONObject throws on anything that is not a JSON object, such as an array or an HTML
            // page, and this catch turns that into null.
            null
        }
    }

    /** The ONLY mapping from an HTTP failure to a visible outcome —
     *  401/403 means this install is not connected, 429 too many
     *  requests, anything else a server error. */
    fun errorFor(httpCode: Int): ChatError = when (httpCode) {
        // Every code other than these three falls to SERVER, so 404 and 500 give the same result.
        401, 403 -> ChatError.NOT_CONNECTED
        429 -> ChatError.TOO_MANY
        else -> ChatError.SERVER
    }

    /** A bind deep-link (raldenor://start/CODE) becomes the bind code;
     *  anything else is not ours. Spaces and dashes are dropped and
     *  ASCII letters upper-cased; a code that does not match the code
     *  alphabet yields null, never a throw. */
    fun startCodeFrom(scheme: String?, host: String?, code: String?): String? {
        if (scheme?.equals("raldenor", ignoreCase = true) != true) return null
        if (host?.equals("start", ignoreCase = true) != true) return null
        // Only spaces and dashes are removed, so any other separator stays and then fails the
        // pattern. For example, " ab-cd ef23" becomes ABCDEF23.
        val clean = code?.trim()?.filter { it != ' ' && it != '-' }
            ?.map { if (it in 'a'..'z') it.uppercaseChar() else it }
            ?.joinToString("")
            ?: return null
        // The alphabet has no I, L, O, 0 or 1, so a code containing any of them yields null, as
        // does any length other than eight.
        return clean.takeIf { START_CODE.matches(it) }
    }

    /** The one nothing-is-wrong chain, walked in order: helper off ->
     *  not enrolled -> paused -> waiting for Raldenor's welcome -> ready.
     *  The FIRST failing step is the one named, never a later one. */
    enum class Missing { HELPER_OFF, NOT_CONNECTED_YET, STOPPED, WAITING_FOR_RALDENOR, NONE }

    /**
     * With several problems only the earliest is reported, so helper off and paused together give
     * HELPER_OFF.
     */
    fun whatIsMissing(
        helperOn: Boolean,
        enrolled: Boolean,
        paused: Boolean,
        welcomed: Boolean,
    ): Missing = when {
        !helperOn -> Missing.HELPER_OFF
        !enrolled -> Missing.NOT_CONNECTED_YET
        // paused is the one flag that fails when true.
        paused -> Missing.STOPPED
        !welcomed -> Missing.WAITING_FOR_RALDENOR
        else -> Missing.NONE
    }

    /** The ready line is spoken only when nothing is missing and it has
     *  not been spoken yet. */
    fun shouldSpeakReady(missing: Missing, alreadySpoken: Boolean): Boolean =
        missing == Missing.NONE && !alreadySpoken

    /**
     * Any value other than exactly "ar", including "AR" or "ar-SA", becomes en.
     */
    private fun normaliseLang(lang: String): String = if (lang == "ar") "ar" else "en"
}
