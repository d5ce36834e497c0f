/*
 * Shows the consent screen's two buttons, the primary Continue and the quieter Not now, stacked
 * with a spacer. The outcome of each choice is left to the caller.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import site.raldenor.companion.ui.PrimaryButton
import site.raldenor.companion.ui.QuietButton

/** The consent screen's Continue / Not now actions, wired to the caller's callbacks. */
@Suppress("FunctionName")
internal class ConsentScreenActions(
    private val onContinue: () -> Unit,
    private val onNotNow: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // Both buttons are always enabled, because no state is read here.
        PrimaryButton(stringResource(R.string.action_continue), onClick = onContinue)
        Spacer(Modifier.height(16.dp))
        QuietButton(stringResource(R.string.action_not_now), onNotNow)
    }
}
