/*
 * Stateless rules for fill-a-form requests. refusal gates an op by name, pause, sharing and
 * citation. parseFields and validTitle turn raw input into trimmed Field values. fieldsHash
 * fingerprints those values, and spokenSummary renders them as speech. FormSession stores a
 * pending form through validTitle and fieldsHash, so any change to trimming or hashing changes
 * what a later answer must match.
 */
package site.raldenor.companion

import java.security.MessageDigest

/**
 * Pure rules for the fill-a-form ops: which ops are accepted, which titles, fields and
 * typed values are valid, and the continuity hash of a form.
 */
object FormOps {
    const val ERR_BAD_ARGS = "bad_args"
    const val ERR_CONFIRM = "confirm_unavailable"

    const val MAX_TITLE = 80
    const val MAX_FIELDS = 20
    const val MAX_LABEL = 60
    const val MAX_TYPE = 500
    const val MAX_VALUE = 500

    /** The form op names that may be accepted. */
    val OPS: Set<String> = setOf("confirm_form", "type_field")

    /**
     * Why this op is refused, or null if it may proceed. Checks the op name, the pause,
     * sharing, and the citation, in that order.
     */
    fun refusal(
        op: String,
        cite: String?,
        citation: String?,
        sharing: Boolean,
        paused: Boolean,
    ): String? {
        // Checked first, so an unknown op is reported as such even while paused or without
        // consent.
        if (op !in OPS) return "op not allowed: $op"
        if (paused) return GestureOps.ERR_PAUSED
        if (!sharing) return GestureOps.ERR_CONSENT
        // Refuses unless GestureOps.acceptedCite returns non-null for this cite and citation.
        if (GestureOps.acceptedCite(cite, citation) == null) return GestureOps.ERR_CITE
        return null
    }

    /** A form title that can be spoken: non-blank, length-capped, no control characters. */
    fun validTitle(title: String?): Boolean =
        title != null && isoClean(title) && title.trim().length in 1..MAX_TITLE

    /**
     * An all-or-nothing field list. Control characters, bad lengths or a duplicate label
     * reject the whole array.
     */
    fun parseFields(raw: List<Pair<String?, String?>>): List<Field>? {
        // An empty list or one with more than 20 entries fails as a whole, like any bad entry
        // below.
        if (raw.isEmpty() || raw.size > MAX_FIELDS) return null
        val out = ArrayList<Field>(raw.size)
        val seen = HashSet<String>(raw.size)
        for ((label, value) in raw) {
            if (label == null || value == null) return null
            if (!isoClean(label) || !isoClean(value)) return null
            val l = label.trim(); val v = value.trim()
            if (l.length !in 1..MAX_LABEL || v.length !in 1..MAX_VALUE) return null
            // Labels are compared case-insensitively after trimming, so "Name" and " name" count
            // as duplicates.
            if (!seen.add(l.lowercase())) return null // duplicate label: ambiguous session
            out.add(Field(l, v))
        }
        return out
    }

    data class Field(val label: String, val value: String)

    /**
     * The continuity check: SHA-256 over the title and each label and value, each part
     * length-prefixed so no field content can fake a boundary.
     */
    fun fieldsHash(title: String, fields: List<Field>): String {
        val md = MessageDigest.getInstance("SHA-256")
        /**
         * The version tag and each "length:" prefix keep boundaries distinct: fields (ab, c) feed
         * "2:ab1:c" while (a, bc) feed "1:a2:bc".
         */
        md.update("v1".toByteArray(Charsets.UTF_8))
        fun put(s: String) {
            val b = s.toByteArray(Charsets.UTF_8)
            // The length is counted in UTF-8 bytes, not characters, so "é" is prefixed with 2.
            md.update(b.size.toString().toByteArray(Charsets.UTF_8))
            md.update(':'.code.toByte())
            md.update(b)
        }
        put(title)
        for (f in fields) { put(f.label); put(f.value) }
        /**
         * SHA-256 yields 32 bytes, so the result is always 64 lowercase hex characters.
         */
        return md.digest().hex()
    }

    /** A type target must be non-empty, length-capped and carry no control characters. */
    fun validTypeValue(value: String?): Boolean =
        value != null && value.length in 1..MAX_TYPE && isoClean(value)

    /** One sentence: the title, then "label: value." per field. */
    fun spokenSummary(title: String, fields: List<Field>): String = buildString {
        // For the title "Trip" and the field (Date, Monday), this builds "Trip. Date: Monday."
        append(title).append('.')
        for (f in fields) { append(' ').append(f.label).append(": ").append(f.value).append('.') }
    }

    /**
     * Any ISO control character, including tab and newline, fails the check.
     */
    private fun isoClean(s: String): Boolean = s.none { it.isISOControl() }

    private fun ByteArray.hex(): String {
        val h = "0123456789abcdef"
        val out = StringBuilder(size * 2)
        for (b in this) {
            // Masking turns a negative byte such as -1 into 255, which prints high nibble first as
            // "ff".
            val i = b.toInt() and 0xff
            out.append(h[i ushr 4]).append(h[i and 0xf])
        }
        return out.toString()
    }
}
