/*
 * Stand-in for androidx.activity.compose.setContent (androidx.activity is not served here): shows
 * Compose content on the activity's PhoneScreen, with the activity as LocalContext.
 */
package androidx.activity.compose

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

/** The application of the last activity that called setContent; fonts read their files through it. */
@Volatile
internal var hostContext: Context? = null

/** Makes [content] the activity's screen (replacing earlier content). */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    hostContext = applicationContext
    val phone = screen ?: PhoneScreen(this).also { screen = it }
    phone.setContent {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
}
