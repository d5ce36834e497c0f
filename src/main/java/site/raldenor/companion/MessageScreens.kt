/*
 * Builds two full-window message pages on a shared layout: one reads back a pending send for
 * confirmation, and one asks for contacts access. Each screen passes its text and buttons to
 * MessagePage. The confirmation host polls its session and keeps the last pending item on screen.
 * It reports at most one answer per pending id and calls onClosed once nothing is pending.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import site.raldenor.companion.ui.RaldenorColors
import site.raldenor.companion.ui.RaldenorType
import site.raldenor.companion.ui.OutlineButton
import site.raldenor.companion.ui.PrimaryButton
import site.raldenor.companion.ui.QuietButton

/**
 * Shared page shell for message screens: fills the window, scrolls the
 * body and keeps the actions below it.
 */
@Composable
private fun MessagePage(
    body: @Composable ColumnScope.() -> Unit,
    actions: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(32.dp))
        // weight(1f) gives the body all the height left after the spacers and actions. Long text
        // therefore scrolls here and never pushes the buttons below the window.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            body()
        }
        Spacer(Modifier.height(16.dp))
        // Because actions sit outside the scrolling column, they are measured first and stay
        // visible at the bottom.
        actions()
        Spacer(Modifier.height(24.dp))
    }
}

/** Read-back of a pending send with send and cancel. The session is
 *  polled every 500 ms; once nothing is pending the screen closes. */
@Composable
fun ConfirmSendHost(
    session: ConfirmSession,
    onAnswer: (String, Boolean) -> Unit,
    onClosed: () -> Unit,
) {
    // The last pending stays shown while closing.
    val state = remember { mutableStateOf(session.pending) }
    // Keyed on Unit, so the loop starts once when the host enters composition and is cancelled
    // when it leaves. Recomposition does not restart it.
    LaunchedEffect(Unit) {
        while (true) {
            val current = session.pending
            // Once pending reads null, the loop calls onClosed and then stops. state keeps its
            // last value, so the page stays drawn while the caller closes it.
            if (current == null) { onClosed(); break }
            // A newly pending item replaces the shown one within about 500 ms. With the same id,
            // the answered flag is kept.
            state.value = current
            delay(500)
        }
    }
    // If nothing was pending at the first composition, nothing is drawn. The effect above is
    // already registered, so it still runs and calls onClosed on its first pass.
    val p = state.value ?: return
    // Keyed on p.id: polling may hand back a new object for the same id without clearing the flag.
    // Example: after tapping Send on id "a", both buttons ignore taps; when id "b" appears,
    // answered is false again.
    var answered by remember(p.id) { mutableStateOf(false) }
    // Send is disabled once answered. Cancel stays enabled, but its onClick guard ignores taps, so
    // onAnswer runs at most once per id.
    MessagePage(
        body = {
            Text(
                stringResource(R.string.confirm_title),
                style = RaldenorType.display,
                color = RaldenorColors.ink,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(24.dp))
            Text(
                stringResource(R.string.confirm_to),
                style = RaldenorType.caption,
                color = RaldenorColors.ink,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                p.recipient,
                style = RaldenorType.content.copy(
                    fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                    lineHeight = 36.sp,
                ),
                color = RaldenorColors.ink,
            )
            Spacer(Modifier.height(24.dp))
            Text(
                stringResource(R.string.confirm_message),
                style = RaldenorType.caption,
                color = RaldenorColors.ink,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                p.text,
                style = RaldenorType.content,
                color = RaldenorColors.ink,
            )
            Spacer(Modifier.height(24.dp))
            Text(
                stringResource(R.string.confirm_note),
                style = RaldenorType.caption,
                color = RaldenorColors.ink,
            )
        },
        actions = {
            PrimaryButton(
                stringResource(R.string.action_send),
                enabled = !answered,
                onClick = { if (!answered) { answered = true; onAnswer(p.id, true) } },
                // The spoken label names the recipient and the message.
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .semantics {
                        // The spoken label carries the full recipient and message text, so a
                        // screen reader user hears what is being sent before activating the
                        // button.
                        contentDescription = "Send to ${p.recipient}: ${p.text}"
                    },
            )
            Spacer(Modifier.height(24.dp))
            OutlineButton(
                stringResource(R.string.action_cancel),
                onClick = { if (!answered) { answered = true; onAnswer(p.id, false) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .semantics { contentDescription = "Cancel, do not send" },
            )
        },
    )
}

/**
 * Holds no state of its own: the two buttons call onAllow or onNotNow directly, and the caller
 * decides what follows.
 */
@Composable
fun ContactsPermissionScreen(onAllow: () -> Unit, onNotNow: () -> Unit) {
    MessagePage(
        body = {
            Text(
                stringResource(R.string.contacts_title),
                style = RaldenorType.display,
                color = RaldenorColors.ink,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(32.dp))
            Text(
                stringResource(R.string.contacts_p1),
                style = RaldenorType.body,
                color = RaldenorColors.ink,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.contacts_p2),
                style = RaldenorType.body,
                color = RaldenorColors.ink,
            )
        },
        actions = {
            PrimaryButton(stringResource(R.string.action_allow), onClick = onAllow)
            Spacer(Modifier.height(16.dp))
            QuietButton(stringResource(R.string.action_not_now), onClick = onNotNow)
        },
    )
}
