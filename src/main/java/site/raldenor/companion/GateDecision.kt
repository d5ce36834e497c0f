/*
 * Callers branch on these three constants to decide how an op proceeds.
 */
package site.raldenor.companion

/**
 * The verdict for one op: allowed, consent required, or paused.
 */
enum class GateDecision {
    ALLOW,
    CONSENT_REQUIRED,
    PAUSED,
}
