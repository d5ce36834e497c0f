package site.raldenor.companion.ui

/**
 * The companion's connection presence: off, connecting, reconnecting,
 * or ready.
 */
enum class Presence { OFF, CONNECTING, RECONNECTING, READY }
