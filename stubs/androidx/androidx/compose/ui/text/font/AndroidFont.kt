/*
 * Stand-in for Android Compose's androidx.compose.ui.text.font.Font(resId, weight) (Android
 * Compose is not served here): a Compose for the JVM font whose bytes are read, on first use,
 * from the font resource of the app that setContent hosts.
 */
package androidx.compose.ui.text.font

import androidx.activity.compose.hostContext

/** The font resource [resId] with [weight]; its file is read when text first needs it. */
fun Font(resId: Int, weight: FontWeight): Font =
    androidx.compose.ui.text.platform.Font("res:font/$resId", getData = {
        val context = hostContext ?: error("font $resId used before setContent")
        context.resources.openRawResource(resId).use { it.readBytes() }
    }, weight = weight)
