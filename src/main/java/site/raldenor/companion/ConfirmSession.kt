/*
 * Holds the state of one outgoing message that must be confirmed before it is sent: at most one
 * parked draft with an expiry, and at most one approval (text, recipient, time) created from it.
 * begin parks a draft, and answer turns it into an approval or discards it. timeout and clear drop
 * the draft, and consumeApproval checks and spends the approval when the compose request arrives.
 * Every method is synchronized on the instance, and the injected now clock decides all expiry.
 */
package site.raldenor.companion

/**
 * The confirm-first send protocol. A send needs an explicit, fresh
 * confirmation:
 *
 *  1. [begin] parks the draft.
 *  2. [answer] "send" APPROVES the draft.
 *  3. [consumeApproval] is the compose POST check: header must match
 *     the approved recipient, the approval must be fresh, and the
 *     body must equal the approved draft VERBATIM — otherwise no
 *     send. Consuming clears the approval: one send per confirmation.
 *
 * Every "no": user cancel, pending TTL reached, draft over the size
 * cap, a second concurrent begin (single-flight — the new one is
 * refused, the old stays), or a compose POST without a matching
 * approval.
 */
class ConfirmSession(
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // expiresAt is an absolute time in the milliseconds of the now clock.
    data class Pending(
        val id: String,
        val recipient: String,
        val text: String,
        val expiresAt: Long,
    )

    // Stays set after expiry until begin, answer, timeout or clear replaces it; readers go through
    // pending, which treats an expired request as absent.
    private var current: Pending? = null
    // Set only by answer with send, and cleared by begin, consumeApproval and clear.
    private var approvedText: String? = null
    private var approvedRecipient: String? = null
    private var approvedAt = 0L

    /** The parked request, or null when none is parked or it has expired. */
    val pending: Pending?
        @Synchronized get() {
            // Expiry is inclusive: when now() equals expiresAt the request already counts as gone.
            val p = current ?: return null
            return if (now() >= p.expiresAt) null else p
        }

    @Synchronized
    fun begin(id: String, recipient: String, text: String, ttlS: Int): Boolean {
        // Blank fields, or text over 1000 characters, refuse the new draft and leave any existing
        // one in place.
        if (id.isBlank() || recipient.isBlank() || text.isBlank()) return false
        if (text.length > 1000) return false
        // Because pending hides an expired request, an expired draft does not block begin; it is
        // simply overwritten.
        if (pending != null) return false // single-flight
        // A new draft voids any unspent approval, so an approval can only be spent before the next
        // draft starts.
        approvedText = null
        approvedRecipient = null
        // The ttlClamp result is taken as seconds; a clamped 30 with now() at 1000 gives expiresAt
        // 31000.
        current = Pending(id, recipient, text, now() + MessageOps.ttlClamp(ttlS) * 1000L)
        return true
    }

    /** Confirmation result arrived. Returns "send", "cancel", or
      * "timeout" (TTL already expired) — or null when the id doesn't
      * match the parked request (stale result → no-op). */
    @Synchronized
    fun answer(id: String, send: Boolean): String? {
        val p = current ?: return null
        if (p.id != id) return null
        // Once the id matches, the request is removed whatever the outcome, so a second answer for
        // the same id returns null.
        current = null
        return when {
            // Expiry beats the user's choice: a late send yields timeout and creates no approval.
            now() >= p.expiresAt -> "timeout"
            send -> {
                approvedText = p.text
                approvedRecipient = p.recipient
                // This starts the two-minute window that consumeApproval checks.
                approvedAt = now()
                "send"
            }
            else -> "cancel"
        }
    }

    /** Drops the parked request with this id and reports "timeout";
      * null when a different or no request is parked. */
    @Synchronized
    fun timeout(id: String): String? {
        // Drops the request whether or not its TTL has run out.
        if (current?.id == id) {
            current = null
            return "timeout"
        }
        return null
    }

    /** Compose POST gate. The approval is consumed (single-use) and
      * passes iff: header matches the approved recipient AND
      * [composeText] equals the approved draft exactly AND the
      * approval is not older than two minutes. */
    @Synchronized
    fun consumeApproval(
        header: String?,
        composeText: String?,
        identity: String? = null,
    ): Boolean {
        // The approval is copied first so it can still be checked after the fields are wiped.
        val text = approvedText
        val recipient = approvedRecipient
        val at = approvedAt
        // Single-use either way: a consumed OR stale approval is gone.
        approvedText = null
        approvedRecipient = null
        approvedAt = 0L
        if (text == null || recipient == null || composeText == null) return false
        // An approval more than 120000 ms old fails, while exactly 120000 still passes. The text
        // must match character for character, with no trimming.
        if (now() - at > 120_000L) return false
        return headerMatches(header, recipient, identity) &&
            composeText == text
    }

    /** Drops the parked request and any approval; returns the dropped
      * id, or null when nothing was parked. */
    @Synchronized
    fun clear(): String? {
        // approvedAt is left as is; with text and recipient null, consumeApproval fails before it
        // reads approvedAt.
        val id = current?.id
        current = null
        approvedText = null
        approvedRecipient = null
        return id
    }

    companion object {
        /**
         * Process-wide instance on the system clock.
         */
        val shared = ConfirmSession()

        /** Does the compose header name [recipient]? A recipient of the
          * form "Name (number)" matches by digits of the number, or by
          * the name when [identity] contains that number; otherwise the
          * header must equal the recipient, exactly or after [MessageOps.normName]. */
        fun headerMatches(header: String?, recipient: String, identity: String? = null): Boolean {
            // Example: recipient "Ann (12 34)" splits at the last " (" into name "Ann" and number
            // "12 34", with digits "1234". A header of "+12-34" has digits "1234" and matches. A
            // header of "Ann" matches only if identity holds 1234, and any other header fails
            // without trying the plain comparison.
            if (header.isNullOrBlank()) return false
            val h = header.trim()
            val r = recipient.trim()
            val paren = if (r.endsWith(")")) r.lastIndexOf(" (") else -1
            if (paren >= 0) {
                val name = r.substring(0, paren).trim()
                val number = r.substring(paren + 2, r.length - 1)
                val headerDigits = h.filter { it.isDigit() }
                val numberDigits = number.filter { it.isDigit() }
                if (numberDigits.isNotEmpty() && headerDigits == numberDigits) return true
                if (h == name && numberDigits.isNotEmpty()) {
                    return identityHasNumber(identity, numberDigits)
                }
                return false
            }
            // Without the parenthesised form, either an exact match or equal MessageOps.normName
            // results passes.
            return h == r || MessageOps.normName(h) == MessageOps.normName(r)
        }

        /** Does [identity] contain [numberDigits] as a digit run, with or
          * without a leading "00"? Separators are ignored. */
        private fun identityHasNumber(identity: String?, numberDigits: String): Boolean {
            // Example: identity "Ann 0012-34" compacts to "Ann001234", whose digit run "001234"
            // matches "1234" once "00" is dropped. A whole run must match, so "991234" does not.
            if (identity.isNullOrBlank() || numberDigits.isEmpty()) return false
            val compact = identity
                .replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace(".", "")
                .replace("+", "")
            return Regex("[0-9]+").findAll(compact).any { match ->
                val value = match.value
                value == numberDigits || (value.startsWith("00") && value.drop(2) == numberDigits)
            }
        }
    }
}
