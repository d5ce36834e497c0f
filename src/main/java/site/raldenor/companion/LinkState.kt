package site.raldenor.companion

/**
 * Link lifecycle states; reconnecting is kept separate from the first
 * connection attempt.
 */
enum class LinkState { CONNECTING, OPEN, RECONNECTING }
