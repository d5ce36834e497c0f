/*
 * Gives setContent a top-level composable that forwards to the activity's App.
 */
package site.raldenor.companion

import androidx.compose.runtime.Composable

/**
 * The activity's content as set in onCreate: renders the activity's [MainActivity.App].
 */
@Composable
internal fun AppContent(activity: MainActivity) {
    activity.App()
}
