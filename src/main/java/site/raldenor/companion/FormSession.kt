/*
 * Holds at most one pending form and resolves it once. begin stores the trimmed title with its
 * fieldsHash and a clamped expiry. answer, timeout or clear then removes it and reports how it
 * ended. All access synchronizes on the instance, and the injected clock drives expiry.
 */
package site.raldenor.companion

/**
 * The one in-flight form, if any, with its expiry.
 */
class FormSession(private val now: () -> Long = { System.currentTimeMillis() }) {
    data class Pending(
        val id: String,
        val title: String,
        val fields: List<FormOps.Field>,
        val hash: String,
        val expiresAt: Long,
    )

    private var current: Pending? = null

    /** The live pending form, or null if none, unset, or expired. */
    val pending: Pending?
        @Synchronized get() = current?.takeIf { now() < it.expiresAt }

    /** Returns false if the arguments are invalid or a form is already pending. */
    @Synchronized
    fun begin(id: String, title: String, fields: List<FormOps.Field>, ttlS: Int): Boolean {
        if (id.isBlank() || !FormOps.validTitle(title) || fields.isEmpty()) return false
        // Because pending ignores expired forms, an expired form is silently replaced.
        if (pending != null) return false
        // Structured fields + one composite hash — framed EXPLICITLY (never a joined
        // string that could collapse delimiters and alias two different forms).
        val fs = fields.toList()
        current = Pending(id, title.trim(), fs, FormOps.fieldsHash(title.trim(), fs),
            now() + ttlS.coerceIn(10, 300).toLong() * 1000L)
        return true
    }

    /**
     * Accept only the current form's own id; any other id returns null and leaves the
     * pending form alone. Otherwise the form is cleared and the result is "timeout",
     * "cancel", or "send" when sending was chosen and [shownHash] matches.
     */
    @Synchronized
    fun answer(id: String, send: Boolean, shownHash: String): String? {
        val p = current ?: return null
        if (p.id != id) return null
        // The form is cleared before the checks, so a late or mismatched answer still ends the
        // session.
        current = null
        if (now() >= p.expiresAt) return "timeout"
        if (!send) return "cancel"
        // A send whose shown hash differs from the stored one is downgraded to cancel.
        return if (shownHash == p.hash) "send" else "cancel"
    }

    /** Expire this id if it is still current ("timeout" only if it was still set). */
    @Synchronized
    fun timeout(id: String): String? {
        val p = current
        // Returns "timeout" whether or not the expiry has passed.
        if (p?.id == id) { current = null; return "timeout" }
        return null
    }

    /**
     * Clear any state now so a replayed/late answer for a stale form cannot reach it.
     * Returns the id of the form that was set, expired or not, or null if none was.
     */
    @Synchronized
    fun clear(): String? {
        val id = current?.id
        current = null
        return id
    }

    companion object { val shared = FormSession() }
}
