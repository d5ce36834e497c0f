/*
 * Validates and normalizes the arguments of remote gesture commands before anything is performed.
 * newCommandRefusal gates every command on the op set, pause state, sharing consent and an
 * accepted citation. The per-op parse functions then turn raw values into small immutable data
 * classes and return null on any malformed or out-of-range input. Geometry helpers derive scroll
 * endpoints and bounds checks, while matchApp and screenMatches resolve open_app and
 * wait_for_screen against state the caller supplies.
 */
package site.raldenor.companion

import java.util.Locale

object GestureOps {

    const val ERR_CITE        = "citation_required"
    const val ERR_CONSENT     = "consent_required"
    const val ERR_PAUSED      = "paused_by_user"
    const val ERR_BAD_ARGS    = "bad_args"
    const val ERR_NODE        = "node_not_found"
    const val ERR_SCROLL      = "not_scrollable"
    const val ERR_APP         = "app_not_found"
    const val ERR_TIMEOUT     = "timeout"

    // Only these ops are accepted; anything else is refused.
    val OPS = setOf(
        "scroll", "swipe", "long_press",
        "open_app", "wait_for_screen",
    )

    /**
     * A citation has five colon-separated fields: a task id of 1 to 128 characters with no colons
     * or whitespace, a step of up to six digits, a class, and 8 to 64 hex digits; group 3 is the
     * class that citeOk inspects.
     */
    private val CITE = Regex("^task:([^:\\s]{1,128}):step:(\\d{1,6}):cls:(free|confirm|forbidden):h:([0-9a-fA-F]{8,64})$")

    // ── Eligibility ──

    /** Single gate for any new command. */
    fun newCommandRefusal(op: String, cite: String?, citation: String?,
                          sharing: Boolean, paused: Boolean): String? = when {
        // Checks run in a fixed order and only the first failure is reported: an unknown op yields
        // a free-text message instead of an ERR_ code, and pause is reported ahead of missing
        // consent.
        !OPS.contains(op) -> "op not allowed: $op"
        paused -> ERR_PAUSED
        !sharing -> ERR_CONSENT
        acceptedCite(cite, citation) == null -> ERR_CITE
        else -> null
    }

    fun citeOk(cite: String?): Boolean {
        if (cite == null) return false
        // The whole trimmed string must match, and a well-formed citation of class forbidden still
        // fails.
        val m = CITE.matchEntire(cite.trim()) ?: return false
        val cls = m.groupValues[3]
        return cls == "free" || cls == "confirm"
    }

    /** The only source of the effective citation. Either value may carry it;
     *  if both are present they MUST be the identical string, otherwise
     *  refusal (no silent precedence). */
    fun acceptedCite(cite: String?, citation: String?): String? {
        val a = cite?.trim().orEmpty()
        val b = citation?.trim().orEmpty()
        // Both values are trimmed before they are compared, so " x" and "x" agree. With only one
        // present, that one is used; with neither, the empty string fails citeOk.
        if (a.isNotEmpty() && b.isNotEmpty() && a != b) return null
        val effective = a.ifEmpty { b }
        return effective.takeIf { citeOk(it) }
    }

    // ── Scroll ──

    data class Scroll(val direction: String, val nodeIndex: Int?)

    fun parseScroll(direction: String?, hasIndex: Boolean, index: Int): Scroll? {
        if (direction == null || direction !in setOf("up", "down", "left", "right")) return null
        if (!hasIndex) return Scroll(direction, null)
        if (index < 0 || index > MAX_NODE_INDEX) return null
        return Scroll(direction, index)
    }

    fun scrollForward(direction: String): Boolean? = when (direction) {
        "down" -> true; "up" -> false; "right" -> true; "left" -> false; else -> null }

    /** Too-small bounds would make a degenerate gesture: refuse. */
    fun scrollVector(direction: String, width: Float, height: Float): FloatArray? {
        if (direction !in setOf("up", "down", "left", "right")) return null
        // Both sides must be at least 48. The gesture spans 28% of each dimension on either side
        // of the centre: width 1080 and height 1920 give x 540, y 960 and dy 537.6, so up yields
        // (540, 422.4, 540, 1497.6) and down swaps the two points.
        if (width < 48f || height < 48f) return null
        val x = width / 2f; val y = height / 2f; val dx = width * 0.28f; val dy = height * 0.28f
        return when (direction) {
            "up"    -> floatArrayOf(x, y - dy, x, y + dy)
            "down"  -> floatArrayOf(x, y + dy, x, y - dy)
            "left"  -> floatArrayOf(x - dx, y, x + dx, y)
            "right" -> floatArrayOf(x + dx, y, x - dx, y)
            else -> null
        }
    }

    // ── Swipe ──

    const val DEFAULT_SWIPE_MS = 300
    const val MIN_SWIPE_MS = 50
    const val MAX_SWIPE_MS = 2000

    data class Swipe(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val durationMs: Long)

    fun parseSwipe(x1: Double, y1: Double, x2: Double, y2: Double, durationMs: Int): Swipe? {
        /**
         * Each coordinate must be finite and within 0..MAX_COORD, so NaN, infinities and negative
         * values are refused.
         */
        if (listOf(x1, y1, x2, y2).any { !validCoord(it) }) return null
        if (x1 == x2 && y1 == y2) return null // a zero-length swipe is refused
        return Swipe(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(),
                     clampDuration(durationMs))
    }

    // ── Long Press ──

    data class LongPress(val index: Int?, val x: Float?, val y: Float?)

    const val LONG_PRESS_MS = 600L

    fun parseLongPress(hasIndex: Boolean, index: Int,
                       hasX: Boolean, x: Double, hasY: Boolean, y: Double): LongPress? {
        // An index takes precedence: when hasIndex is set, the coordinates are ignored even if
        // they are valid.
        if (hasIndex) {
            if (index < 0 || index > MAX_NODE_INDEX) return null
            return LongPress(index, null, null)
        }
        if (!hasX || !hasY || !validCoord(x) || !validCoord(y)) return null
        return LongPress(null, x.toFloat(), y.toFloat())
    }

    // ── Open App ──

    const val MAX_APP_NAME = 80

    data class AppCandidate(val label: String, val packageName: String, val activityName: String)

    fun validAppName(name: String?): Boolean =
        name != null && name.trim().length in 1..MAX_APP_NAME && name.trim().all { !it.isISOControl() }

    /** Accepted ONLY with a single unambiguous label match among launchable
     *  candidates: exact, after trim + root-locale lowercase; duplicates of
     *  the same package/activity pair count once. */
    fun matchApp(name: String, candidates: List<AppCandidate>): AppCandidate? {
        if (!validAppName(name)) return null
        val want = name.trim().lowercase(Locale.ROOT)
        val matches = candidates.asSequence()
            .filter { it.label.trim().lowercase(Locale.ROOT) == want }
            .filter { it.packageName.isNotBlank() && it.activityName.isNotBlank() }
            .distinctBy { it.packageName + "\u0000" + it.activityName }
            .toList()
        // Zero matches, or two distinct apps with the same label, both give null.
        return matches.singleOrNull()
    }

    // ── Wait For Screen ──

    data class Wait(val pkg: String?, val viewId: String?, val timeoutMs: Int)

    const val DEFAULT_WAIT_MS = 3000
    const val MIN_WAIT_MS = 200
    const val MAX_WAIT_MS = 10000
    const val WAIT_POLL_MS = 100
    const val SCROLL_MS = 300L // scroll gesture duration
    const val MAX_NODE_INDEX = 5000

    // Strict package and view-id validation.
    private val PKG = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")
    private val VIEW_ID = Regex("^[A-Za-z0-9_.:/-]{1,200}$")

    fun parseWait(pkg: String?, viewId: String?, timeoutMs: Int): Wait? {
        // A blank or whitespace-only selector counts as absent.
        val p = pkg?.trim()?.takeIf { it.isNotEmpty() }
        val v = viewId?.trim()?.takeIf { it.isNotEmpty() }
        if (p == null && v == null) return null
        // PKG needs at least one dot, so "com.example" passes but a bare "settings" is refused.
        if (p != null && !PKG.matches(p)) return null
        if (v != null && !VIEW_ID.matches(v)) return null
        // The timeout is clamped rather than refused, so 50 becomes 200 and 60000 becomes 10000.
        return Wait(p, v, timeoutMs.coerceIn(MIN_WAIT_MS, MAX_WAIT_MS))
    }

    /** wait_for_screen: every requested selector must hold; at least one must
     *  be requested. */
    fun screenMatches(currentPkg: String?, wantPkg: String?, viewPresent: Boolean, wantView: Boolean): Boolean {
        // With no selector requested, the screen never matches, in line with parseWait refusing
        // that case.
        if (wantPkg == null && !wantView) return false
        if (wantPkg != null && currentPkg != wantPkg) return false
        if (wantView && !viewPresent) return false
        return true
    }

    // ── Helpers ──

    const val MAX_COORD = 16000.0

    fun validCoord(v: Double): Boolean = v.isFinite() && v >= 0 && v <= MAX_COORD

    /**
     * Non-positive values fall back to the 300 ms default. Other values are clamped, so 10 becomes
     * 50 and 5000 becomes 2000.
     */
    fun clampDuration(ms: Int): Long =
        if (ms <= 0) DEFAULT_SWIPE_MS.toLong()
        else ms.coerceIn(MIN_SWIPE_MS, MAX_SWIPE_MS).toLong()

    /** Valid ⟺ coordinates ∈ current bounds (zero-size bounds = negative). */
    fun withinScreen(x: Float, y: Float, width: Int, height: Int): Boolean =
        width > 0 && height > 0 && x >= 0f && y >= 0f && x <= width && y <= height
}
