/*
 * Compose screens for a companion app that talks by typed text or voice. Every public screen hands
 * a content lambda and an actions lambda to TalkFrame, which stacks a scrolling content area above
 * a height-capped scrolling button area, and every button is sized by the shared bigTap modifier.
 * The screens report every choice through callbacks and keep no state of their own, except the
 * typed draft in TalkScreen. canSendTalk is the one rule that both the Send button's enabled flag
 * and TalkScreen's send path check.
 */
package site.raldenor.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import site.raldenor.companion.ui.BrandIllustration
import site.raldenor.companion.ui.BrandLockup
import site.raldenor.companion.ui.DangerButton
import site.raldenor.companion.ui.RaldenorColors
import site.raldenor.companion.ui.RaldenorType
import site.raldenor.companion.ui.OutlineButton
import site.raldenor.companion.ui.PrimaryButton
import site.raldenor.companion.ui.QuietButton

/**
 * One shared modifier gives every action button full width and a height of at least 96dp. Compose
 * modifiers are immutable, so a single instance can be reused across screens.
 */
private val bigTap = Modifier.fillMaxWidth().heightIn(min = 96.dp)

/** Full-width text in ink, optionally marked as a heading or a polite live region. */
@Composable
private fun Said(
    text: String,
    style: androidx.compose.ui.text.TextStyle,
    heading: Boolean = false,
    live: Boolean = false,
) {
    // mergeDescendants makes accessibility services treat the text as one node. The heading flag
    // lets screen readers jump between headings. A polite live region announces changed text
    // without interrupting speech already in progress.
    Text(
        text,
        color = RaldenorColors.ink,
        style = style,
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            if (heading) heading()
            if (live) liveRegion = LiveRegionMode.Polite
        },
    )
}

/** Shared screen layout: the content scrolls in the remaining space, the
 *  actions sit below it in their own height-capped scrolling area. */
@Composable
private fun TalkFrame(content: @Composable ColumnScope.() -> Unit, actions: @Composable ColumnScope.() -> Unit) {
    // systemBarsPadding keeps everything clear of the status and navigation bars, and the 24dp
    // side padding applies to both inner columns.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        // A Column measures its unweighted children first, so the actions column takes up to 360dp
        // before this one gets weight(1f). This column then fills whatever height is left and
        // scrolls on overflow. For example, with large text the buttons keep at most 360dp and the
        // content area shrinks and scrolls.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
        ) { content() }
        Spacer(Modifier.height(16.dp))
        // The actions keep their own scroll within a bounded share of the
        // screen, so the buttons stay reachable with large text.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
        ) { actions() }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * This 16dp vertical spacer is the standard gap between stacked items on every screen. It emits a
 * Spacer, so it can only be called inside composition.
 */
@Composable
private fun gap() = Spacer(Modifier.height(16.dp))

/** Send is allowed only when Raldenor isn't busy and the text isn't blank. */
internal fun canSendTalk(busy: Boolean, text: String): Boolean = !busy && text.isNotBlank()

/**
 * This is the main conversation screen. The caller supplies reply, note, busy and sharing, and the
 * screen owns only the draft text. For example, with busy true and draft "hi", the Send button is
 * disabled and the keyboard's Send does nothing, so "hi" stays in the field. The Speak button is
 * never disabled; its click calls onSpeak only when busy is false.
 */
@Composable
fun TalkScreen(
    reply: String?,
    note: String?,
    busy: Boolean,
    sharing: Boolean,
    onSend: (String) -> Unit,
    onSpeak: () -> Unit,
    onStopSharing: () -> Unit,
    onTurnOff: () -> Unit,
    // When set, a button to open the map sits above Send.
    mapLink: String? = null,
    onOpenMap: () -> Unit = {},
) {
    // rememberSaveable keeps the draft through configuration changes such as rotation, and through
    // saved-state restoration.
    var draft by rememberSaveable { mutableStateOf("") }

    // A tap while Raldenor is thinking is ignored outright (a no-op), not merely
    // greyed — so a draft is only cleared when a message actually went out,
    // and typed text is never lost to a dead tap.
    fun send() {
        // The rule is checked here as well as on the button. The keyboard's IME Send action also
        // calls send(), and the button's enabled flag does not gate it.
        if (!canSendTalk(busy, draft)) return
        onSend(draft)
        // onSend receives the text before the field is cleared. A blank or whitespace-only draft
        // never reaches this line.
        draft = ""
    }

    // The content order is lockup, ready heading, input field, then an optional note and an
    // optional labelled reply. The order of the actions is fixed as well: map, Send, Speak, Stop
    // sharing, Turn off.
    TalkFrame(
        content = {
            BrandLockup(Modifier.fillMaxWidth())
            gap()
            Said(stringResource(R.string.talk_ready), RaldenorType.body, heading = true)
            gap()
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                textStyle = RaldenorType.content,
                label = { Text(stringResource(R.string.talk_box_label)) },
                minLines = 2,
                maxLines = 6,
                singleLine = false,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                modifier = Modifier.fillMaxWidth(),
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
            if (note != null) {
                // The note is a live region, so screen readers announce a new note without the
                // user moving focus to it.
                gap()
                Said(note, RaldenorType.caption, live = true)
            }
            if (reply != null) {
                gap()
                Said(stringResource(R.string.talk_reply_label), RaldenorType.caption)
                Spacer(Modifier.height(8.dp))
                // The reply uses the display style and a live region, so each new reply is read
                // out as it arrives.
                Said(reply, RaldenorType.display, live = true)
            }
        },
        actions = {
            if (mapLink != null) {
                // Only the presence of mapLink is checked here; the link itself is never read on
                // this screen. onOpenMap has to know the link on its own.
                PrimaryButton(stringResource(R.string.action_open_map), onClick = onOpenMap, modifier = bigTap)
                gap()
            }
            PrimaryButton(
                text = stringResource(R.string.action_send_talk),
                enabled = canSendTalk(busy, draft),
                onClick = { send() },
                modifier = bigTap,
            )
            gap()
            OutlineButton(
                text = stringResource(R.string.action_speak),
                onClick = { if (!busy) onSpeak() },
                modifier = bigTap,
            )
            gap()
            if (sharing) {
                // Stop sharing appears only while sharing is true, between Speak and Turn off.
                DangerButton(stringResource(R.string.action_stop_sharing), onClick = onStopSharing, modifier = bigTap)
                gap()
            }
            QuietButton(stringResource(R.string.action_turn_off), onTurnOff, modifier = bigTap)
        },
    )
}

/** Explains the microphone before asking for it; declining is "not now". */
@Composable
fun MicExplainScreen(onAllow: () -> Unit, onNotNow: () -> Unit) {
    // The title and the explanation sit above Allow and Not now.
    TalkFrame(
        content = {
            Said(stringResource(R.string.mic_title), RaldenorType.display, heading = true)
            gap()
            Said(stringResource(R.string.mic_body), RaldenorType.body)
        },
        actions = {
            PrimaryButton(stringResource(R.string.action_mic_allow), onClick = onAllow, modifier = bigTap)
            gap()
            QuietButton(stringResource(R.string.action_not_now), onNotNow, modifier = bigTap)
        },
    )
}

/** Explains the location permission before asking for it; declining is "not now". */
@Composable
fun LocationExplainScreen(onAllow: () -> Unit, onNotNow: () -> Unit) {
    // This screen has the same layout as the microphone explainer, with the location permission's
    // Allow label.
    TalkFrame(
        content = {
            Said(stringResource(R.string.loc_title), RaldenorType.display, heading = true)
            gap()
            Said(stringResource(R.string.loc_body), RaldenorType.body)
        },
        actions = {
            PrimaryButton(stringResource(R.string.action_loc_allow), onClick = onAllow, modifier = bigTap)
            gap()
            QuietButton(stringResource(R.string.action_not_now), onNotNow, modifier = bigTap)
        },
    )
}

/** Lists the permissions that are still missing, with a button to grant each. */
@Composable
fun StillNeededScreen(
    needs: List<StillNeededRules.Need>,
    onAllowMic: () -> Unit,
    onAllowContacts: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Each need in the list adds one line of text and one grant button, with microphone always
    // before contacts. For example, needs = [CONTACTS] gives the title, the contacts text, the
    // contacts button, a gap, then Not now. An empty list leaves only the title and Not now.
    TalkFrame(
        content = {
            Said(stringResource(R.string.still_title), RaldenorType.display, heading = true)
            if (StillNeededRules.Need.MICROPHONE in needs) {
                gap()
                Said(stringResource(R.string.still_mic), RaldenorType.body)
            }
            if (StillNeededRules.Need.CONTACTS in needs) {
                gap()
                Said(stringResource(R.string.still_contacts), RaldenorType.body)
            }
        },
        actions = {
            if (StillNeededRules.Need.MICROPHONE in needs) {
                PrimaryButton(stringResource(R.string.action_mic_allow), onClick = onAllowMic, modifier = bigTap)
            }
            if (StillNeededRules.Need.CONTACTS in needs) {
                // The gap is added only when a microphone button sits above, so the contacts
                // button never starts with a stray gap.
                if (StillNeededRules.Need.MICROPHONE in needs) gap()
                PrimaryButton(stringResource(R.string.action_allow_contacts), onClick = onAllowContacts, modifier = bigTap)
            }
            gap()
            QuietButton(stringResource(R.string.action_not_now), onNotNow, modifier = bigTap)
        },
    )
}

/** Shown while the microphone is open; one action to stop. */
@Composable
fun ListeningScreen(onNotNow: () -> Unit) {
    // While the microphone is open, the title and a hint sit above the single outlined Not now
    // button.
    TalkFrame(
        content = {
            Said(stringResource(R.string.listening_title), RaldenorType.display, heading = true)
            gap()
            Said(stringResource(R.string.listening_hint), RaldenorType.body)
        },
        actions = {
            OutlineButton(stringResource(R.string.action_not_now), onNotNow, modifier = bigTap)
        },
    )
}

/**
 * The three-step restricted flow runs only when restricted is true and onOpenAppInfo is not null;
 * otherwise the plain single-button layout is shown. Any step other than 2 or 3, such as 0 or 7,
 * shows the step 1 text and the switch button.
 */
@Composable
fun HelperOffScreen(
    onOpenSwitch: () -> Unit,
    onTurnOff: (() -> Unit)?,
    restricted: Boolean = false,
    onOpenAppInfo: (() -> Unit)? = null,
    step: Int = 1,
    // A way back to step 1 once past it.
    onStartOver: (() -> Unit)? = null,
) {
    TalkFrame(
        content = {
            BrandIllustration(R.drawable.illus_always_there, Modifier.fillMaxWidth())
            gap()
            Said(stringResource(R.string.missing_helper_off), RaldenorType.display, heading = true, live = true)
            gap()
            // The restricted flow is three explicit steps, one action at a time.
            if (restricted && onOpenAppInfo != null) {
                // step is passed as a format argument to the step counter string, unchanged, even
                // when it falls outside 1 to 3.
                Said(stringResource(R.string.restricted_step_of, step), RaldenorType.body)
                gap()
                Said(
                    stringResource(
                        when (step) {
                            2 -> R.string.restricted_step2
                            3 -> R.string.restricted_step3
                            else -> R.string.restricted_step1
                        },
                    ),
                    RaldenorType.body,
                    live = true,
                )
            } else {
                Said(stringResource(R.string.helper_taps), RaldenorType.body)
            }
        },
        actions = {
            if (restricted && onOpenAppInfo != null) {
                // Steps 1 and 3 both open the assistant switch; step 2 opens
                // this app's App info.
                PrimaryButton(
                    stringResource(if (step == 2) R.string.action_open_app_info else R.string.action_open_switch),
                    onClick = if (step == 2) onOpenAppInfo else onOpenSwitch,
                    modifier = bigTap,
                )
                // Start over appears from step 2 onward, and only when the caller provides
                // onStartOver. Step 1 therefore never offers it.
                if (step > 1 && onStartOver != null) {
                    gap()
                    OutlineButton(stringResource(R.string.action_start_over), onStartOver, modifier = bigTap)
                }
            } else {
                // Outside the restricted flow, opening the assistant switch is the only primary
                // action.
                PrimaryButton(stringResource(R.string.action_open_switch), onClick = onOpenSwitch, modifier = bigTap)
            }
            if (onTurnOff != null) {
                // The Turn off button is optional; passing null for onTurnOff hides it on both
                // paths.
                gap()
                QuietButton(stringResource(R.string.action_turn_off), onTurnOff, modifier = bigTap)
            }
        },
    )
}

@Composable
fun NotConnectedScreen(error: String?, onTypeCode: () -> Unit) {
    // A non-null error is shown after the how-to text as a live-region caption, so a new error is
    // announced. Typing a code is the only action.
    TalkFrame(
        content = {
            BrandIllustration(R.drawable.illus_connect_phone, Modifier.fillMaxWidth())
            gap()
            Said(stringResource(R.string.missing_not_connected), RaldenorType.display, heading = true, live = true)
            gap()
            Said(stringResource(R.string.not_connected_how), RaldenorType.body)
            if (error != null) { gap(); Said(error, RaldenorType.caption, live = true) }
        },
        actions = {
            QuietButton(stringResource(R.string.action_type_code), onClick = onTypeCode, modifier = bigTap)
        },
    )
}

@Composable
fun WaitingScreen(reconnecting: Boolean, onTurnOff: () -> Unit) {
    // reconnecting switches only the body text; the heading and the single Turn off action stay
    // the same.
    TalkFrame(
        content = {
            Said(stringResource(R.string.missing_waiting), RaldenorType.display, heading = true, live = true)
            gap()
            Said(stringResource(if (reconnecting) R.string.waiting_retry else R.string.waiting_body), RaldenorType.body)
        },
        actions = { QuietButton(stringResource(R.string.action_turn_off), onTurnOff, modifier = bigTap) },
    )
}

@Composable
fun StoppedScreen(onStartAgain: () -> Unit, onTurnOff: () -> Unit) {
    // This screen offers to start again, with Turn off as the quieter second choice.
    TalkFrame(
        content = { Said(stringResource(R.string.stopped_body), RaldenorType.body) },
        actions = {
            PrimaryButton(stringResource(R.string.action_start_again), onClick = onStartAgain, modifier = bigTap)
            gap()
            QuietButton(stringResource(R.string.action_turn_off), onTurnOff, modifier = bigTap)
        },
    )
}

/** Offers to open the assistant switch to turn the helper off, or to keep it. */
@Composable
fun TurnOffScreen(
    onOpenSwitch: () -> Unit,
    onKeep: () -> Unit,
) {
    // Keeping the helper uses the dialog's keep label. Opening the switch is the primary action.
    TalkFrame(
        content = {
            Said(stringResource(R.string.turnoff_title), RaldenorType.display, heading = true)
            gap()
            Said(stringResource(R.string.turnoff_taps), RaldenorType.body)
            gap()
            Said(stringResource(R.string.turnoff_waiting), RaldenorType.body, live = true)
        },
        actions = {
            PrimaryButton(stringResource(R.string.action_open_switch), onClick = onOpenSwitch, modifier = bigTap)
            gap()
            QuietButton(stringResource(R.string.dialog_off_keep), onClick = onKeep, modifier = bigTap)
        },
    )
}

@Composable
fun TurnedOffScreen(onClose: () -> Unit) {
    // Close is the only action, below the line that says the helper is off.
    TalkFrame(
        content = { Said(stringResource(R.string.turnoff_done), RaldenorType.body) },
        actions = { PrimaryButton(stringResource(R.string.action_close), onClick = onClose, modifier = bigTap) },
    )
}

/**
 * Re-invokes [TalkScreen] with stored arguments through the given [composer]; the body of
 * [TalkScreenRestart].
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun restartTalkScreen(
    reply: String,
    note: String,
    busy: Boolean,
    sharing: Boolean,
    onSend: (String) -> Unit,
    onSpeak: () -> Unit,
    onStopSharing: () -> Unit,
    onTurnOff: () -> Unit,
    mapLink: String,
    onOpenMap: () -> Unit,
    changedFlags: Int,
    defaultFlags: Int,
    composer: androidx.compose.runtime.Composer,
    changed: Int,
): Any? {
    val screen: @Composable () -> Unit = {
        TalkScreen(reply, note, busy, sharing, onSend, onSpeak, onStopSharing, onTurnOff, mapLink, onOpenMap)
    }
    // A composable lambda is compiled to a (Composer, Int) function; bit 0 forces recomposition.
    (screen as (androidx.compose.runtime.Composer, Int) -> Unit).invoke(composer, changedFlags or 1)
    return Unit
}
