/*
 * Its fields follow the argument order of talkScreenLambda16. The stored changedFlags and
 * defaultFlags come before the composer and changed values supplied at call time. As a Function2,
 * it fits anywhere a (Composer, Int) -> Any? is expected.
 */
package site.raldenor.companion

import androidx.compose.runtime.Composer

/** Holds the talk screen's arguments and re-invokes it with a composer. */
class TalkScreensKtExternalSyntheticLambda16(
    val firstText: String,
    val secondText: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val onInput: (String) -> Unit,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val thirdText: String,
    val fourthAction: () -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? =
        talkScreenLambda16(
            firstText, secondText, firstFlag, secondFlag, onInput, firstAction, secondAction,
            thirdAction, thirdText, fourthAction, changedFlags, defaultFlags, composer, changed,
        )
}
