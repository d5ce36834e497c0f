/*
 * Counter-based tickets: only the latest value from next passes isCurrent, and every earlier
 * ticket fails from then on.
 */
package site.raldenor.companion

/** Ticket gate: a ticket stays current until the next call to [next]. */
class ListenGate {
    private var token = 0

    /** A fresh ticket; invalidates all earlier ones. */
    fun next(): Int { token += 1; return token }

    /** Whether the ticket is still the latest one. */
    fun isCurrent(ticket: Int): Boolean = ticket == token
}
