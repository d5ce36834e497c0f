/*
 * Speaks the localized ready prompt through the activity's voice, keeping a spoken flag on the
 * activity.
 */
package site.raldenor.companion

/** Speaks the ready prompt when [TalkOps] allows it; the spoken flag resets whenever something is missing. */
internal fun speakReady(missing: TalkOps.Missing, activity: MainActivity) {
    if (missing != TalkOps.Missing.NONE) activity.readySpoken = false
    if (TalkOps.shouldSpeakReady(missing, activity.readySpoken)) {
        // The flag is set before speaking, so later calls pass true to shouldSpeakReady until a
        // missing item clears it.
        activity.readySpoken = true
        activity.voice?.speak(activity.spoken(activity.getString(R.string.talk_ready)), activity.uiLang())
    }
}
