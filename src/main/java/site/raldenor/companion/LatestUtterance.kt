/*
 * Holds at most one pending text/language pair. poll hands it out once and empties the slot, so a
 * second poll returns null.
 */
package site.raldenor.companion

/**
 * Single pending slot for a user utterance: a newer offer replaces the
 * older one.
 */
class LatestUtterance {
    private var pending: Pair<String, String>? = null

    fun offer(text: String, lang: String) { pending = text to lang }

    /** Consumes: returns the pending utterance and clears the slot. */
    fun poll(): Pair<String, String>? {
        val p = pending
        pending = null
        return p
    }

    fun clear() { pending = null }
}
