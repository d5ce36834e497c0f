/*
 * Renders the connection-code page body: an illustration, a heading, explanatory text, a code
 * entry field and an optional error line. It reads and writes state slots owned by the caller
 * rather than holding its own state. Like CodeScreenActions, it takes value, busy and error slots
 * and passes them to connectCode. Content runs inside a ColumnScope, so the pieces stack
 * vertically with fixed spacers between them.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import site.raldenor.companion.ui.BrandIllustration
import site.raldenor.companion.ui.RaldenorColors
import site.raldenor.companion.ui.RaldenorType

/** Content of the connection-code page; holds the caller's state slots, the
 *  activity and the connected callback. */
@Suppress("FunctionName")
internal class CodeScreenPageContent(
    private val value: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Pair<Int, Int?>?>,
    private val activity: MainActivity,
    private val onConnected: () -> Unit,
) {
    /**
     * Recomposes whenever value, busy or error change, because each is read here through its
     * MutableState.
     */
    @Composable
    fun ColumnScope.Content() {
        BrandIllustration(R.drawable.illus_connect_phone)
        Spacer(Modifier.height(24.dp))
        // Heading semantics let accessibility services jump straight to the page title.
        Text(
            stringResource(R.string.code_title),
            style = RaldenorType.display,
            color = RaldenorColors.ink,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.code_body), style = RaldenorType.body, color = RaldenorColors.ink)
        Spacer(Modifier.height(24.dp))
        // Each edit is upper-cased and trimmed before it is stored, so " ab1 " becomes "AB1".
        // Trailing spaces therefore never stay in the field. The field is disabled while busy, and
        // the keyboard's Done key calls connectCode just as the connect button does.
        OutlinedTextField(
            value = value.value,
            onValueChange = { value.value = it.uppercase().trim() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text(stringResource(R.string.code_label)) },
            singleLine = true,
            textStyle = RaldenorType.body.copy(fontSize = 22.sp, letterSpacing = 0.1.em),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                connectCode(busy, value, error, activity, onConnected)
            }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = RaldenorColors.ink,
                unfocusedTextColor = RaldenorColors.ink,
                cursorColor = RaldenorColors.ink,
                focusedBorderColor = RaldenorColors.saffron,
                unfocusedBorderColor = RaldenorColors.mist,
                focusedLabelColor = RaldenorColors.ink,
                unfocusedLabelColor = RaldenorColors.ink,
            ),
        )
        // The error pair holds a string resource id and an optional Int format argument. A null
        // slot shows no spacer and no error text.
        error.value?.let { (resId, arg) ->
            Spacer(Modifier.height(12.dp))
            // The resource is formatted with the argument only when one is present. The assertive
            // live region makes screen readers announce the error as soon as it appears.
            Text(
                if (arg == null) stringResource(resId) else stringResource(resId, arg),
                style = RaldenorType.caption,
                color = RaldenorColors.ink,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
            )
        }
    }
}
