/*
 * The three message ops the relay may send, run by CompanionAccessibilityService on the main
 * thread. draft_message parks a draft in ConfirmSession and opens the CONFIRM_SEND read-back, and
 * its result follows the user's answer (or the draft's expiry). send_message presses send in the
 * messaging app on screen, but only when ConfirmSession.consumeApproval passes on the header,
 * compose text and identity the screen shows. find_contact looks a name up in the address book.
 * The companion holds the name and ttl rules that ConfirmSession uses.
 */
package site.raldenor.companion

import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the message ops for [service], answering each with exactly one result on its link.
 */
class MessageOps(private val service: CompanionAccessibilityService) {

    /**
     * Runs one message op (an [OPS] member) after the pause, consent and citation gates.
     * Results: draft_message → "send", "cancel" or "timeout" once answered; send_message → ok
     * when the send node was clicked; find_contact → a list of "Name (number)" recipients.
     */
    fun run(id: String, op: String, args: JSONObject) {
        val gate = SharingGate.shared
        refusal(op, args.argString("cite"), args.argString("citation"), gate.isSharing(), gate.isPaused())
            ?.let { return service.fail(id, it) }
        when (op) {
            "draft_message" -> draft(id, args)
            "send_message" -> send(id, args)
            else -> findContact(id, args)
        }
    }

    /**
     * The user's answer on the CONFIRM_SEND read-back: [interacted] true is Send, false is
     * Cancel or leaving the app. Sends the draft command's result unless it was already answered.
     */
    fun answered(id: String, interacted: Boolean) {
        ConfirmSession.shared.answer(id, interacted)?.let { service.reply(id, true, it, null) }
    }

    // Args recipient, text, ttl_s. A draft already pending (or one over the size cap) is refused.
    private fun draft(id: String, args: JSONObject) {
        val recipient = args.argString("recipient")
        val text = args.argString("text")
        if (recipient.isNullOrBlank() || text.isNullOrBlank()) return service.fail(id, GestureOps.ERR_BAD_ARGS)
        val ttlS = ttlClamp(args.optInt("ttl_s", DEFAULT_TTL_S))
        if (!ConfirmSession.shared.begin(id, recipient, text, ttlS)) return service.fail(id, FormOps.ERR_CONFIRM)
        service.openMain("site.raldenor.companion.CONFIRM_SEND")
        service.main.postDelayed({
            ConfirmSession.shared.timeout(id)?.let { service.reply(id, true, it, null) }
        }, ttlS * 1000L)
    }

    // Args header_index, text_index, send_index and optional identity_index (ScreenTree indexes).
    private fun send(id: String, args: JSONObject) {
        val headerAt = args.argIndex("header_index")
        val textAt = args.argIndex("text_index")
        val sendAt = args.argIndex("send_index")
        val identityAt = args.argIndex("identity_index")
        if (headerAt == null || textAt == null || sendAt == null ||
            (args.has("identity_index") && identityAt == null)
        ) return service.fail(id, GestureOps.ERR_BAD_ARGS)
        val root = service.rootInActiveWindow
        fun node(index: Int?): AccessibilityNodeInfo? = index?.let { ScreenTree.find(root, it) }
        fun shown(n: AccessibilityNodeInfo?): String? = (n?.text ?: n?.contentDescription)?.toString()
        val button = ScreenTree.clickable(node(sendAt)) ?: return service.fail(id, GestureOps.ERR_NODE)
        // A missing header or compose node reads as null, which consumeApproval refuses (the
        // approval is spent either way).
        val approved = ConfirmSession.shared.consumeApproval(
            shown(node(headerAt)), node(textAt)?.text?.toString(), shown(node(identityAt)),
        )
        if (!approved) return service.fail(id, FormOps.ERR_CONFIRM)
        service.reply(id, button.performAction(AccessibilityNodeInfo.ACTION_CLICK), null, null)
    }

    // Arg name. Without READ_CONTACTS the app asks for it and the op is refused.
    private fun findContact(id: String, args: JSONObject) {
        val name = args.argString("name")?.trim()
        if (name.isNullOrEmpty()) return service.fail(id, GestureOps.ERR_BAD_ARGS)
        if (service.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            service.openMain("site.raldenor.companion.REQUEST_CONTACTS")
            return service.fail(id, GestureOps.ERR_CONSENT)
        }
        val want = normName(name)
        val found = LinkedHashSet<ContactMatch>()
        service.contentResolver.query(
            Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER),
            "${Phone.DISPLAY_NAME} LIKE ?", arrayOf("%$name%"), null,
        )?.use { c ->
            while (c.moveToNext()) {
                val display = c.getString(0) ?: continue
                val number = c.getString(1) ?: continue
                if (normName(display).contains(want)) found.add(ContactMatch(display, number))
            }
        }
        service.reply(id, true, JSONArray(found.map { "${it.display} (${it.number})" }), null)
    }

    companion object {
        /** The message op names that may be accepted. */
        val OPS: Set<String> = setOf("draft_message", "send_message", "find_contact")

        /** The ttl_s of a draft or form that names none. */
        internal const val DEFAULT_TTL_S = 60

        /** A draft's time to live in seconds, clamped to 10..300 like a form's. */
        fun ttlClamp(ttlS: Int): Int = ttlS.coerceIn(10, 300)

        /** [name] trimmed, inner whitespace collapsed to one space, lower-cased (root locale). */
        fun normName(name: String): String =
            name.trim().replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)

        /**
         * Why this op is refused, or null if it may proceed: the op name, the pause, sharing
         * and the citation, in that order (as [FormOps.refusal]).
         */
        fun refusal(op: String, cite: String?, citation: String?, sharing: Boolean, paused: Boolean): String? = when {
            op !in OPS -> "op not allowed: $op"
            paused -> GestureOps.ERR_PAUSED
            !sharing -> GestureOps.ERR_CONSENT
            GestureOps.acceptedCite(cite, citation) == null -> GestureOps.ERR_CITE
            else -> null
        }
    }
}
