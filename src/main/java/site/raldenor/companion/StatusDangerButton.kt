/*
 * Confirms turning the companion off from the status dialog. It clears the shared dialog flag and
 * then hands control to the caller's callback.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import site.raldenor.companion.ui.DangerButton

/**
 * The off-confirmation dialog's confirm button: closes the dialog and then runs [onTurnedOff].
 */
@Composable
internal fun StatusDangerButton(
    onTurnedOff: () -> Unit,
    showDialog: MutableState<Boolean>,
) {
    DangerButton(stringResource(R.string.dialog_off_confirm), {
        // The flag is cleared before onTurnedOff runs, so the dialog closes even if the callback
        // leaves the screen.
        showDialog.value = false
        onTurnedOff()
    }, Modifier.height(48.dp))
}
