/*
 * Holds the prompt's two actions. They reach the running accessibility service through its static
 * instance and report back either through onDone or through the failure state that
 * SharingPromptBody reads.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import site.raldenor.companion.ui.PrimaryButton
import site.raldenor.companion.ui.QuietButton

/**
 * The sharing prompt's two actions. Allow calls [CompanionAccessibilityService.grantSharing]
 * and only finishes via [onDone] on success; otherwise it marks [failed] so the body shows
 * the failure caption. "Not now" declines sharing and finishes via [onDone].
 */
@Composable
internal fun SharingPromptButtons(
    onDone: () -> Unit,
    activity: MainActivity,
    failed: MutableState<Boolean>,
) {
    PrimaryButton(
        text = stringResource(R.string.action_allow),
        onClick = {
            // A missing service counts as a failed grant.
            val ok = CompanionAccessibilityService.instance?.grantSharing() == true
            if (ok) {
                // onDone runs before moveTaskToBack, so the caller's dismissal happens while the
                // activity is still in front.
                onDone()
                // Send the app to the background once sharing is granted.
                activity.moveTaskToBack(true)
            } else {
                // The prompt stays open and the body shows the failure caption. A later successful
                // tap still finishes normally.
                failed.value = true
            }
        },
    )
    Spacer(Modifier.height(16.dp))
    // Because of the ?. call, the decline is skipped when no service instance exists, yet onDone
    // still runs, so "Not now" always closes the prompt.
    QuietButton(stringResource(R.string.action_not_now), {
        CompanionAccessibilityService.instance?.declineSharing()
        onDone()
    })
}
