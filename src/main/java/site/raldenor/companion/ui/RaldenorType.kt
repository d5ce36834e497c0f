package site.raldenor.companion.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Companion type scale — five roles.
 */
object RaldenorType {

    /** Large display text. */
    val display = TextStyle(
        fontFamily = raldenorDisplayFont,
        fontSize = 34.sp,
        lineHeight = 40.sp,
        fontWeight = FontWeight.Medium,
    )

    /** Ordinary body text. */
    val body = TextStyle(
        fontFamily = raldenorBodyFont,
        fontSize = 20.sp,
        lineHeight = 30.sp,
        fontWeight = FontWeight.Normal,
    )

    /** Buttons. */
    val button = TextStyle(
        fontFamily = raldenorBodyFont,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
    )

    /** Fine print. */
    val caption = TextStyle(
        fontFamily = raldenorBodyFont,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.Normal,
    )

    /** The reading size for BLOCKS of text. */
    val content = TextStyle(
        fontFamily = raldenorFont,
        fontSize = 24.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.Normal,
    )
}
