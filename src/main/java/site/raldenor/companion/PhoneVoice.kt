/*
 * The phone's voice and ears. speak says a line through TextToSpeech in the language's speech
 * locale; a line asked for before the engine is ready waits in a LatestUtterance, only the newest.
 * listen runs one SpeechRecognizer pass and hands back the best result or a quiet outcome; every
 * listen takes a ListenGate ticket, so callbacks of a cancelled or older listen are dropped.
 */
package site.raldenor.companion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Speaks replies and status lines and listens once per call; all calls on the main thread. */
class PhoneVoice(private val context: Context) {
    private val waiting = LatestUtterance()
    private var ready = false
    private val tts: TextToSpeech = TextToSpeech(context) { status ->
        if (status == TextToSpeech.SUCCESS) {
            ready = true
            waiting.poll()?.let { (text, lang) -> say(text, lang) }
        }
    }
    private val gate = ListenGate()
    private var recognizer: SpeechRecognizer? = null

    /** Speaks [text] in the speech locale of [lang], replacing whatever is being said. */
    fun speak(text: String, lang: String) {
        if (ready) say(text, lang) else waiting.offer(text, lang)
    }

    private fun say(text: String, lang: String) {
        tts.language = Locale.forLanguageTag(TalkOps.localeTag(lang))
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "raldenor")
    }

    /** Whether the phone has a speech recognizer. */
    fun canListen(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    /**
     * One recognition in [lang]'s speech locale. The best result goes to [onText]; an error or an
     * empty result goes to [onQuiet] with whether speech had begun. At most one callback runs.
     */
    fun listen(lang: String, onText: (String) -> Unit, onQuiet: (sawSpeech: Boolean) -> Unit) {
        val ticket = gate.next()
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
        var sawSpeech = false
        r.setRecognitionListener(object : RecognitionListener {
            override fun onBeginningOfSpeech() { sawSpeech = true }

            override fun onResults(results: Bundle?) {
                if (!gate.isCurrent(ticket)) return
                gate.next()
                val best = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull { it.isNotBlank() }
                if (best != null) onText(best) else onQuiet(sawSpeech)
            }

            override fun onError(error: Int) {
                if (!gate.isCurrent(ticket)) return
                gate.next()
                onQuiet(sawSpeech)
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, TalkOps.localeTag(lang))
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1),
        )
    }

    /** Stops the current listen; its callbacks are dropped. */
    fun cancelListening() {
        gate.next()
        recognizer?.cancel()
    }

    /** Releases both engines. */
    fun shutdown() {
        gate.next()
        recognizer?.destroy()
        recognizer = null
        tts.shutdown()
    }
}
