/*
 * Draws the sharing prompt's text in a fixed top-to-bottom order. It reads the failure flag it
 * shares with SharingPromptButtons, so a failed grant adds a caption on the next recomposition.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import site.raldenor.companion.ui.RaldenorColors
import site.raldenor.companion.ui.RaldenorType

/**
 * The sharing prompt's body: title and two paragraphs of copy. When a grant has failed
 * ([failed]), an extra caption explains it below the copy.
 */
@Composable
internal fun SharingPromptBody(failed: MutableState<Boolean>) {
    Text(
        text = stringResource(R.string.share_prompt_title),
        color = RaldenorColors.ink,
        style = RaldenorType.display,
    )
    Spacer(Modifier.height(24.dp))
    Text(stringResource(R.string.share_prompt_p1), color = RaldenorColors.ink, style = RaldenorType.body)
    Spacer(Modifier.height(16.dp))
    Text(stringResource(R.string.share_prompt_p2), color = RaldenorColors.ink, style = RaldenorType.body)
    // Reading failed.value subscribes this composable to the state, so Allow setting it true
    // appends the caption. This composable never clears the flag.
    if (failed.value) {
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.share_prompt_failed), color = RaldenorColors.ink, style = RaldenorType.caption)
    }
}
