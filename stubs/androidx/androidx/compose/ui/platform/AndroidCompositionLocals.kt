/*
 * Stand-in for androidx.compose.ui.platform.LocalContext (Android Compose is not served here;
 * Compose for the JVM has no Context): setContent provides the hosting activity through it.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** The activity whose setContent hosts the composition. */
val LocalContext = staticCompositionLocalOf<Context> { error("no Context: content not hosted by setContent") }
