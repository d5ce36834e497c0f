/*
 * The per-node rules of a screen dump, kept free of Android types so they can be tested on their
 * own: isSecretField decides whether a node holds a secret (a password, PIN, one-time code or card
 * number), and fields turns one node's raw values into the key/value map that ScreenTree.dump
 * writes, leaving the text out of secret nodes.
 */
package site.raldenor.companion

import java.util.Locale

/**
 * The secret-field rule and the field map of one node in [ScreenTree.dump].
 */
object ScreenNode {

    /**
     * Words that name a secret, matched as whole words once an id, hint or description is split
     * at camel case and punctuation: "pinCode", "otp_input" and "Card number" all match, "spinner"
     * does not.
     */
    private val SECRET = Regex(
        "\\b(password|passwd|pwd|passcode|pin|pincode|otp|one time (code|password|pin)|onetime|" +
            "card number|cardnumber|cc number|ccnumber)\\b",
    )

    /**
     * True for a password field, or for an editable field (or EditText) whose [resourceId],
     * [hintText] or [contentDescription] names a password, PIN, one-time code or card number.
     * [isClickable] and [rawText] are not used: the text itself never decides.
     */
    fun isSecretField(
        isPassword: Boolean,
        isEditable: Boolean,
        isClickable: Boolean,
        resourceId: CharSequence?,
        hintText: CharSequence?,
        contentDescription: CharSequence?,
        className: CharSequence?,
        rawText: CharSequence?,
    ): Boolean {
        if (isPassword) return true
        if (!isEditable && className?.endsWith("EditText") != true) return false
        return listOf(resourceId, hintText, contentDescription).any { it != null && SECRET.containsMatchIn(words(it)) }
    }

    /** "com.app:id/pinCode" becomes "com app id pin code". */
    private fun words(s: CharSequence): String =
        s.toString()
            .replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")

    /**
     * One dumped node: `index`, `text` (left out when [isSecret]), `description`, `view_id`,
     * `package`, `class`, `clickable`, `editable`, `bounds` as `[left, top, right, bottom]` and
     * `secret`. Null values are left out.
     */
    fun fields(
        index: Int,
        rawText: CharSequence?,
        contentDescription: CharSequence?,
        resourceId: CharSequence?,
        packageName: CharSequence?,
        className: CharSequence?,
        isClickable: Boolean,
        isEditable: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        isSecret: Boolean,
    ): Map<String, Any?> = linkedMapOf(
        "index" to index,
        "text" to if (isSecret) null else rawText?.toString(),
        "description" to contentDescription?.toString(),
        "view_id" to resourceId?.toString(),
        "package" to packageName?.toString(),
        "class" to className?.toString(),
        "clickable" to isClickable,
        "editable" to isEditable,
        "bounds" to listOf(left, top, right, bottom),
        "secret" to isSecret,
    ).filterValues { it != null }
}
