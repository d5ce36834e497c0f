/*
 * Supplies each theme colour as a getter that chooses between two fixed values on every read, so
 * nothing is cached and the next read sees a change to dark. Because dark is Compose mutable
 * state, any composition that read a token runs again when dark flips. That re-run is what makes
 * the whole palette switch together. dark is internal, so only code in this module can set it.
 */
package site.raldenor.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * The companion's colour tokens. Every token except [white] switches at
 * once with [dark]; `dark` is exactly "the dark theme is active".
 */
object RaldenorColors {

    /** The active theme kind; read by every themed token. */
    internal var dark by mutableStateOf(false)

    /**
     * Each token is a get() rather than a stored val, because a stored value would be fixed when
     * the object is initialised and would not follow dark.
     */
    val ink: Color get() = if (dark) Color(0xFFECF2F0) else Color(0xFF1B2A28)
    val seaGlass: Color get() = if (dark) Color(0xFF0E1615) else Color(0xFFF6F4EF)
    val surface: Color get() = if (dark) Color(0xFF15211F) else Color(0xFFFFFFFF)
    val surface2: Color get() = if (dark) Color(0xFF101A19) else Color(0xFFF0EEE7)
    val mist: Color get() = if (dark) Color(0xFF22302D) else Color(0xFFE3E0D8)
    val muted: Color get() = if (dark) Color(0xFF9DB1AD) else Color(0xFF586663)
    val primary: Color get() = if (dark) Color(0xFF53C4B6) else Color(0xFF0E6E66)
    val primaryStrong: Color get() = if (dark) Color(0xFF3BA99C) else Color(0xFF0A544D)
    val onPrimary: Color get() = if (dark) Color(0xFF07201D) else Color(0xFFFFFFFF)
    val saffron: Color get() = if (dark) Color(0xFFEDB451) else Color(0xFFDE962B)
    val moss: Color get() = if (dark) Color(0xFF5FBF8F) else Color(0xFF2F7D5B)
    val clay: Color get() = if (dark) Color(0xFFF2877B) else Color(0xFFB42318)
    val onDanger: Color get() = if (dark) Color(0xFF2A0A07) else Color(0xFFFFFFFF)

    /** The one fixed colour: the same white in both themes. */
    val white: Color = Color(0xFFFFFFFF)
}
