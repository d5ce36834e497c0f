/*
 * Its fields follow the argument order of restartTalkScreen. The stored changedFlags and
 * defaultFlags come before the composer and changed values supplied at call time. As a Function2,
 * it fits anywhere a (Composer, Int) -> Any? is expected.
 */
package site.raldenor.companion

import androidx.compose.runtime.Composer

/** Holds the talk screen's arguments and re-invokes it with a composer. */
class TalkScreenRestart(
    val reply: String,
    val note: String,
    val busy: Boolean,
    val sharing: Boolean,
    val onSend: (String) -> Unit,
    val onSpeak: () -> Unit,
    val onStopSharing: () -> Unit,
    val onTurnOff: () -> Unit,
    val mapLink: String,
    val onOpenMap: () -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? =
        restartTalkScreen(
            reply, note, busy, sharing, onSend, onSpeak, onStopSharing,
            onTurnOff, mapLink, onOpenMap, changedFlags, defaultFlags, composer, changed,
        )
}
