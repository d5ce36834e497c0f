/*
 * Shows the connect and back buttons for the connection-code screen, using the same value, busy
 * and error slots that are passed on to connectCode.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import site.raldenor.companion.ui.PrimaryButton
import site.raldenor.companion.ui.QuietButton

/** The connection-code screen's connect/back actions; holds the caller's state
 *  slots, the activity and the connected/back callbacks. */
@Suppress("FunctionName")
internal class CodeScreenActions(
    private val value: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Pair<Int, Int?>?>,
    private val activity: MainActivity,
    private val onConnected: () -> Unit,
    private val onBack: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // While busy, the label switches to the connecting text and the button is disabled. It is
        // also disabled while the code is empty, so a press always has a non-empty code to submit.
        PrimaryButton(
            stringResource(if (busy.value) R.string.action_connecting else R.string.action_connect),
            enabled = !busy.value && value.value.isNotEmpty(),
            onClick = { connectCode(busy, value, error, activity, onConnected) },
        )
        Spacer(Modifier.height(16.dp))
        // The back action stays enabled even while a connection attempt is busy.
        QuietButton(stringResource(R.string.action_back), onBack)
    }
}
