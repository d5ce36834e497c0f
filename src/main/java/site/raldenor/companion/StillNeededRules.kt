/*
 * Works out which permissions are still missing and whether the re-ask sheet should appear. needs
 * builds the ordered list, and shouldShow takes that list together with a stored last-checked
 * version.
 */
package site.raldenor.companion

/**
 * Pure gating rules for the StillNeeded re-ask: at most one approval sheet per
 * app version, listing only what is actually missing.
 * The Android layer supplies the inputs; this owns the decisions.
 */
object StillNeededRules {
    /** Stored key: the app version last checked. */
    const val PREF_KEY = "still_needed_checked_version"

    /** Missing permissions in priority order (mic, contacts); empty = all set. */
    fun needs(micGranted: Boolean, contactsGranted: Boolean): List<Need> =
        when {
            // Example: if neither is granted the result is [MICROPHONE, CONTACTS]; if only
            // contacts is missing it is [CONTACTS]; an empty list makes shouldShow false.
            !micGranted && !contactsGranted -> listOf(Need.MICROPHONE, Need.CONTACTS)
            !micGranted -> listOf(Need.MICROPHONE)
            !contactsGranted -> listOf(Need.CONTACTS)
            else -> emptyList()
        }

    /**
     * Show the sheet only when [ready], something is missing, and this version
     * has not been checked yet. Checking per version means a "not now" at
     * version N re-asks exactly once at N+1.
     */
    fun shouldShow(ready: Boolean, lastCheckedVersion: Int, currentVersion: Int, needs: List<Need>): Boolean =
        ready && needs.isNotEmpty() && lastCheckedVersion != currentVersion

    /** What can be missing, in a fixed priority order. */
    enum class Need { MICROPHONE, CONTACTS }
}
