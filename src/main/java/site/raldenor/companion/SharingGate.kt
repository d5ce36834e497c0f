/*
 * Tracks whether screen sharing is granted and whether it is paused, and turns those two flags
 * into a decision for each request. A typical flow calls shouldPrompt to decide when to ask, then
 * allow or decline with the user's answer. stop, resume, end and restore move the flags from other
 * paths. Every mutator is synchronized, takes a snapshot of both flags first, and reports through
 * onChange only when one of them actually flipped.
 */
package site.raldenor.companion

/**
 * Holds the sharing/pause state and decides whether a kind may proceed.
 *
 * The status flags are volatile so other threads can read them.
 *
 * Sharing is NOT implied by connecting: [isSharing] starts false every process and
 * becomes true only when [allow] is called, then resets to false via [decline],
 * [end], [stop] or [restore].
 *
 * It also implements the consent state machine: sharing can only begin after the
 * companion confirms the [SharingIndicator], a refusal arms a [DECLINE_COOLDOWN_MS]
 * window, and a pending prompt re-fires at most every [PROMPT_REPEAT_MS]. The clock
 * is injected so tests drive time deterministically.
 */
class SharingGate(private val now: () -> Long = { System.currentTimeMillis() }) {
    // Written only inside synchronized methods; volatile lets isSharing and isPaused be read
    // without taking the lock.
    @Volatile private var _sharing = false
    @Volatile private var _paused = false
    // Both timestamps are read and written only under the lock; null means no decline cooldown is
    // armed or no prompt has been shown yet.
    private var lastDeclineMs: Long? = null
    private var lastPromptMs: Long? = null

    fun isSharing(): Boolean = _sharing
    fun isPaused(): Boolean = _paused

    /** Fired after a state change when sharing or paused flips. */
    var onChange: ((sharing: Boolean, paused: Boolean) -> Unit)? = null

    /** How this kind is treated while sharing or paused. */
    @Synchronized
    fun decide(op: String): GateDecision = when {
        // Pause wins over sharing, so a paused gate answers PAUSED whatever the sharing flag says.
        _paused -> GateDecision.PAUSED
        !_sharing -> GateDecision.CONSENT_REQUIRED
        else -> GateDecision.ALLOW
    }

    /**
     * Whether to show the consent prompt right now. True when not sharing and not
     * paused, the decline cooldown has cleared, and the repeat interval since the
     * last prompt has passed.
     */
    @Synchronized
    fun shouldPrompt(): Boolean {
        if (_sharing || _paused) return false
        val t = now()
        val declined = lastDeclineMs
        // Example: after a decline at t=0, this returns false until t=300000, the end of the
        // 5-minute cooldown.
        if (declined != null && t - declined < DECLINE_COOLDOWN_MS) return false
        val prompted = lastPromptMs
        if (prompted != null && t - prompted < PROMPT_REPEAT_MS) return false
        // The prompt time is recorded only when returning true, so suppressed calls do not push
        // the next prompt back: after a prompt at 0, a call at 10000 gets false and one at 30000
        // gets true.
        lastPromptMs = t
        return true
    }

    /**
     * Consent was confirmed, so enable sharing, or refuse it (no sharing). Sharing
     * only begins while not paused and with [indicatorShown] confirmed. Returns
     * whether it was granted.
     */
    @Synchronized
    fun allow(indicatorShown: Boolean): Boolean {
        val beforeS = _sharing; val beforeP = _paused
        if (!_paused && indicatorShown) {
            // Consent confirmed while not paused: first (re-)authorization.
            _sharing = true; lastDeclineMs = null
            notifyIfChanged(beforeS, beforeP)
            return true
        }
        // Paused or indicator not shown: refuse.
        _sharing = false; notifyIfChanged(beforeS, beforeP)
        return false
    }

    /** The user refused the indicator: arm the decline cooldown, do not share. */
    @Synchronized
    fun decline() {
        val beforeS = _sharing; val beforeP = _paused
        _sharing = false; lastDeclineMs = now()
        notifyIfChanged(beforeS, beforeP)
    }

    /** End sharing without touching the pause state. */
    @Synchronized
    fun end() {
        val beforeS = _sharing; val beforeP = _paused
        _sharing = false
        notifyIfChanged(beforeS, beforeP)
    }

    /** On-device stop: sharing off and paused, so every kind is gated as PAUSED
     *  until [resume]. */
    @Synchronized
    fun stop() {
        val beforeS = _sharing; val beforeP = _paused
        _sharing = false; _paused = true
        notifyIfChanged(beforeS, beforeP)
    }

    /** Clears the paused state, the decline cooldown and the last prompt time. */
    @Synchronized
    fun resume() {
        val beforeS = _sharing; val beforeP = _paused
        // With both timestamps cleared, the next shouldPrompt after resume returns true at once if
        // sharing is off.
        _paused = false; lastDeclineMs = null; lastPromptMs = null
        notifyIfChanged(beforeS, beforeP)
    }

    /** Apply a (possibly stored) pause state and clear sharing. */
    @Synchronized
    fun restore(paused: Boolean) {
        val beforeS = _sharing; val beforeP = _paused
        _paused = paused; _sharing = false
        notifyIfChanged(beforeS, beforeP)
    }

    private fun notifyIfChanged(beforeS: Boolean, beforeP: Boolean) {
        // The listener runs on the calling thread while the gate's lock is still held, and
        // runCatching discards any exception it throws, so the state change stands.
        if (beforeS == _sharing && beforeP == _paused) return
        runCatching { onChange?.invoke(_sharing, _paused) }
    }

    companion object {
        /** Screen-read kinds. */
        val SCREEN_OPS: Set<String> = setOf("read_screen", "screenshot")

        /** How long after a decline the consent prompt stays silent. */
        const val DECLINE_COOLDOWN_MS = 5 * 60 * 1000L

        /** While a prompt is pending the indicator re-fires at most this often. */
        const val PROMPT_REPEAT_MS = 30 * 1000L

        /**
         * One instance for the whole process, using the wall clock.
         */
        val shared = SharingGate()
    }
}
