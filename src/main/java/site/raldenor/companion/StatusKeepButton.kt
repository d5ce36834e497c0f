/*
 * Dismisses the off-confirmation dialog without acting, by clearing the dialog flag it shares with
 * StatusDangerButton.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import site.raldenor.companion.ui.QuietButton

/**
 * The off-confirmation dialog's keep button: just closes the dialog.
 */
@Composable
internal fun StatusKeepButton(showDialog: MutableState<Boolean>) {
    // Only the dialog flag changes here, so the companion's state stays exactly as it was.
    QuietButton(stringResource(R.string.dialog_off_keep), { showDialog.value = false }, Modifier.height(48.dp))
}
