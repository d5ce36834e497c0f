/*
 * Shows a pending form request from a FormSession and reports the user's choice. A polling effect
 * copies the session's pending request into `shown` every 500 ms, and calls onClosed once there is
 * none. The composable draws whatever `shown` holds. Either button reports back through onAnswer
 * with the request id, true or false, and the FormOps.fieldsHash of the displayed title and
 * fields. A per-request `answered` flag lets each request be answered at most once.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import site.raldenor.companion.ui.RaldenorColors
import site.raldenor.companion.ui.RaldenorType
import site.raldenor.companion.ui.OutlineButton
import site.raldenor.companion.ui.PrimaryButton

/*
 * Consent screen for a pending remote form request: the form's title and its
 * field values are shown verbatim, so what is confirmed is exactly what gets
 * sent. "Send" answers true, "Stop" answers false; each request can be answered
 * only once. The screen closes as soon as the session no longer has a pending
 * request.
 */
@Composable
fun ConfirmFormHost(session: FormSession, onAnswer: (String, Boolean, String) -> Unit, onClosed: () -> Unit) {
    // Polls the session; the screen stays up until the pending request goes away.
    var shown by remember { mutableStateOf<FormSession.Pending?>(session.pending) }
    // Keyed on Unit, so the effect starts once and is not restarted when session or the callbacks
    // change; leaving composition cancels it and ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            when (val p = session.pending) {
                // onClosed runs once and the effect returns, so polling stops; `shown` still holds
                // the last request, so it stays drawn until the caller removes this composable.
                null -> { onClosed(); return@LaunchedEffect }
                else -> shown = p
            }
            // A withdrawn or replaced request is noticed within about half a second.
            delay(500)
        }
    }
    // If the session has no request at first composition, nothing is drawn and the effect's first
    // pass calls onClosed.
    val pending = shown ?: return
    // Keyed by id, so a replacing request with a new id gets a fresh false flag and the buttons
    // work again, while recompositions for the same request keep the flag.
    var answered by remember(pending.id) { mutableStateOf(false) }
    // Recomputed on every recomposition from the shown title and fields, so the hash sent always
    // matches what is on screen.
    val shownHash = FormOps.fieldsHash(pending.title, pending.fields)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(32.dp))
        // weight(1f) gives this scrolling area only the height left after the buttons, so a long
        // field list scrolls while both buttons stay on screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Check before sending", color = RaldenorColors.ink, style = RaldenorType.caption)
            Spacer(Modifier.height(8.dp))
            Text(
                pending.title,
                color = RaldenorColors.ink,
                style = RaldenorType.display,
                modifier = Modifier.semantics { heading() }
            )
            Spacer(Modifier.height(24.dp))
            pending.fields.forEach { field ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .semantics(mergeDescendants = true) {
                            // A screen reader reads label and value as one item, for example
                            // "Amount: 20".
                            contentDescription = "${field.label}: ${field.value}"
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(field.label, color = RaldenorColors.ink, style = RaldenorType.caption)
                    Text(field.value, color = RaldenorColors.ink, style = RaldenorType.content)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            "Send",
            onClick = {
                if (!answered) {
                    // The flag is set before the callback, so a repeated tap or a tap on Stop in
                    // the same frame is ignored.
                    answered = true
                    onAnswer(pending.id, true, shownHash)
                }
            },
            enabled = !answered,
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .semantics(mergeDescendants = false) {
                    // The spoken summary is added so a screen reader user hears what Send will
                    // submit, not only the word Send.
                    contentDescription = "Send. ${FormOps.spokenSummary(pending.title, pending.fields)}"
                }
        )
        Spacer(Modifier.height(24.dp))
        OutlineButton(
            "Stop",
            onClick = {
                if (!answered) {
                    answered = true
                    // A refusal carries the same hash as a send, so the caller can tie the answer
                    // to what was shown.
                    onAnswer(pending.id, false, shownHash)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "Stop. Nothing is sent."
                }
        )
        Spacer(Modifier.height(24.dp))
    }
}
