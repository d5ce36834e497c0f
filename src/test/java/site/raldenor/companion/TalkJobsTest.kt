// Activity jobs, part B: talk by typing, location on request, the map link, talk by voice, the read-backs, contacts and sharing prompts.
package site.raldenor.companion

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import site.raldenor.companion.standin.StandIn

@RunWith(RobolectricTestRunner::class)
class TalkJobsTest {
    private val stand = StandIn.start()
    private val cite = "task:t1:step:1:cls:confirm:h:0123abcd"
    private val ask = "where is the nearest pharmacy"

    @Before fun setUp() = cleanSlate()

    private fun line(id: Int) = app.getString(id)

    // The ready state: helper on and connected, relay welcomed, microphone and contacts granted.
    private fun ready(): ActivityController<MainActivity> {
        pair()
        val service = connectService()
        assertTrue(stand.awaitWelcome())
        until("the link's welcome") { service.link?.isOpen() == true }
        idleFor(1000)
        shadowOf(app).grantPermissions(RECORD_AUDIO, READ_CONTACTS)
        return launch().also { assertTrue(line(R.string.talk_ready) in it.screen.texts()) }
    }

    private fun ActivityController<MainActivity>.send(text: String) {
        screen.setText(text)
        idle()
        screen.click("Send")
    }

    // Answers the activity's last permission request, which must name [permission].
    private fun ActivityController<MainActivity>.answer(permission: String, granted: Boolean) {
        val request = shadowOf(get()).lastRequestedPermission
        assertTrue(permission in request.requestedPermissions)
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED }
        get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        idle()
    }

    // Hands the activity the next intent the service started, which must carry [action].
    private fun ActivityController<MainActivity>.route(action: String) {
        var started: Intent? = null
        until(action) { shadowOf(app).nextStartedActivity.also { started = it } != null }
        assertEquals("site.raldenor.companion.$action", started!!.action)
        newIntent(started)
        idle()
    }

    // A relay command on a worker thread (it waits for the phone's answer while the test taps).
    private fun command(op: String, args: JSONObject) =
        FutureTask { stand.control(op, args.put("cite", cite)) }.also { Thread(it).start() }

    private fun FutureTask<JSONObject>.data() = get(15, TimeUnit.SECONDS).getString("data")

    @Test fun talkByTypingShowsAndSpeaksTheReplyOrTheErrorLine() {
        val c = ready()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        c.send("hello there")
        until("the reply") { "You said: hello there" in c.screen.texts() }
        assertEquals("You said: hello there", tts.lastSpokenText)
        assertEquals("hello there", stand.chatRequests.last().getString("text"))
        listOf(
            MockResponse().setResponseCode(429) to R.string.talk_err_too_many,
            MockResponse().setResponseCode(500) to R.string.talk_err_server,
            MockResponse().setBody("<html>busy</html>") to R.string.talk_err_server,
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) to R.string.talk_err_offline,
        ).forEach { (response, id) ->
            stand.respondWith(TalkOps.CHAT_PATH, response)
            c.send("hello")
            assertTrue(line(R.string.talk_thinking) in c.screen.texts())
            until(line(id)) { line(id) in c.screen.texts() }
            assertEquals(line(id), tts.lastSpokenText)
        }
        stand.respondWith(TalkOps.CHAT_PATH, null)
        // No token: the not-connected line, and no call.
        val calls = stand.chatRequests.size
        prefs().edit().remove("token").commit()
        c.send("hello")
        assertTrue(line(R.string.talk_err_not_connected) in c.screen.texts())
        assertEquals(calls, stand.chatRequests.size)
        // A token the server never issued: 401.
        prefs().edit().putString("token", "not-issued").commit()
        c.send("hello")
        assertTrue(line(R.string.talk_thinking) in c.screen.texts())
        until("401") { line(R.string.talk_err_not_connected) in c.screen.texts() }
        assertEquals(calls + 1, stand.chatRequests.size)
    }

    @Test fun locationOnRequestResendsTheTextWithOneFix() {
        val c = ready()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // Denied.
        c.send(ask)
        until("the explanation") { "Allow location" in c.screen.texts() }
        assertTrue(line(R.string.loc_title) in c.screen.texts())
        c.screen.click("Allow location")
        idle()
        c.answer(ACCESS_FINE_LOCATION, granted = false)
        assertTrue(line(R.string.loc_denied) in c.screen.texts())
        // Granted: one fix, and the same text again with it.
        c.send(ask)
        until("the explanation") { "Allow location" in c.screen.texts() }
        c.screen.click("Allow location")
        idle()
        c.answer(ACCESS_FINE_LOCATION, granted = true)
        locations.simulateLocation(fix(GPS_PROVIDER, 52.52, 13.405))
        until("the located reply") { "You said: $ask" in c.screen.texts() }
        val sent = stand.chatRequests.last()
        assertEquals(ask, sent.getString("text"))
        assertEquals(52.52, sent.getDouble("lat"), 1e-9)
        assertEquals(13.405, sent.getDouble("lon"), 1e-9)
        // No fix: location is off.
        locations.setLocationEnabled(false)
        c.send(ask)
        until("no fix") { line(R.string.loc_no_fix) in c.screen.texts() }
    }

    private fun fix(provider: String, lat: Double, lon: Double) = Location(provider).apply {
        latitude = lat
        longitude = lon
        accuracy = 8f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test fun theMapLinkOfAReplyOpensWithActionView() {
        val c = ready()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 52.52, 13.405))
        c.send(ask)
        until("the map button") { "Open the map" in c.screen.texts() }
        c.screen.click("Open the map")
        val opened = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.google.com/maps/search/?api=1&query=52.52,13.405", opened.dataString)
    }

    @Test fun talkByVoiceSendsTheHeardWords() {
        val c = ready()
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        // No recognizer on the phone.
        c.screen.click("Speak")
        idle()
        assertTrue(line(R.string.talk_err_no_ears) in c.screen.texts())
        val ears = ComponentName("com.example.ears", "com.example.ears.Ears")
        shadowOf(app.packageManager).addServiceIfNotPresent(ears)
        shadowOf(app.packageManager).addIntentFilterForService(ears, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        c.screen.click("Speak")
        idle()
        assertTrue(line(R.string.mic_title) in c.screen.texts())
        c.screen.click("Allow the microphone")
        idle()
        c.answer(RECORD_AUDIO, granted = true)
        assertEquals(listOf(line(R.string.listening_title), line(R.string.listening_hint), "Not now"), c.screen.texts())
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("what time is it"))
        })
        until("the reply") { "You said: what time is it" in c.screen.texts() }
        // Cancel returns to the talk screen.
        c.screen.click("Speak")
        idle()
        c.screen.click("Not now")
        idle()
        assertTrue("Speak" in c.screen.texts())
        // Speech began, nothing caught.
        c.screen.click("Speak")
        idle()
        val state = ReflectionHelpers.callInstanceMethod<Any>(recognizer, "getState")
        ReflectionHelpers.getField<RecognitionListener>(state, "recognitionListener").onBeginningOfSpeech()
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        assertTrue(line(R.string.talk_err_no_speech) in c.screen.texts())
        // An error before any speech.
        c.screen.click("Speak")
        idle()
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        idle()
        assertTrue(line(R.string.talk_err_no_ears) in c.screen.texts())
    }

    @Test fun confirmSendReadBackAnswersTheHelperOnce() {
        val c = ready()
        assertTrue(CompanionAccessibilityService.instance!!.grantSharing())
        val draft = JSONObject().put("recipient", "Ann Lee").put("text", "See you at six")
        val sent = command("draft_message", draft)
        c.route("CONFIRM_SEND")
        assertTrue(c.screen.texts().containsAll(listOf("Ann Lee", "See you at six")))
        c.screen.click("Send")
        assertEquals("send", sent.data())
        val cancelled = command("draft_message", draft)
        c.route("CONFIRM_SEND")
        c.screen.click("Cancel")
        assertEquals("cancel", cancelled.data())
        // Leaving the app answers as not interacted.
        val left = command("draft_message", draft)
        c.route("CONFIRM_SEND")
        c.pause().stop()
        assertEquals("cancel", left.data())
        assertEquals(listOf("send", "cancel", "cancel"), stand.results.map { it.getString("data") })
        c.destroy()
    }

    @Test fun confirmFormReadBackSendsOrStops() {
        val c = ready()
        assertTrue(CompanionAccessibilityService.instance!!.grantSharing())
        val form = JSONObject().put("title", "Library card")
            .put("fields", JSONArray().put(JSONObject().put("label", "Name").put("value", "Ann Lee")))
        val sent = command("confirm_form", form)
        c.route("CONFIRM_FORM")
        assertTrue(c.screen.texts().containsAll(listOf("Library card", "Name", "Ann Lee")))
        c.screen.click("Send")
        assertEquals("send", sent.data())
        val stopped = command("confirm_form", form)
        c.route("CONFIRM_FORM")
        c.screen.click("Stop")
        assertEquals("cancel", stopped.data())
        assertEquals(2, stand.results.size)
    }

    @Test fun contactsScreenAsksForContactsOrCloses() {
        val c = ready()
        assertTrue(CompanionAccessibilityService.instance!!.grantSharing())
        shadowOf(app).denyPermissions(READ_CONTACTS)
        val found = stand.control("find_contact", JSONObject().put("name", "Ann").put("cite", cite))
        assertEquals(GestureOps.ERR_CONSENT, found.getString("error"))
        c.route("REQUEST_CONTACTS")
        assertTrue(line(R.string.contacts_title) in c.screen.texts())
        c.screen.click("Allow")
        idle()
        c.answer(READ_CONTACTS, granted = true)
        assertFalse(line(R.string.contacts_title) in c.screen.texts())
        c.newIntent(Intent("site.raldenor.companion.REQUEST_CONTACTS"))
        idle()
        c.screen.click("Not now")
        idle()
        assertFalse(line(R.string.contacts_title) in c.screen.texts())
    }

    @Test fun sharingPromptAllowsOrDeclines() {
        val c = ready()
        val service = CompanionAccessibilityService.instance!!
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        fun indicatorShown() = windows.views.any { it.contentDescription == line(R.string.indicator_text) }
        val read = stand.control("read_screen")
        assertEquals(GestureOps.ERR_CONSENT, read.getString("error"))
        c.route("REQUEST_SHARING")
        assertTrue(line(R.string.share_prompt_title) in c.screen.texts())
        c.screen.click("Allow")
        idle()
        assertTrue(SharingGate.shared.isSharing())
        assertTrue(indicatorShown())
        assertFalse(line(R.string.share_prompt_title) in c.screen.texts())
        // Not now declines.
        c.newIntent(Intent("site.raldenor.companion.REQUEST_SHARING"))
        idle()
        c.screen.click("Not now")
        idle()
        assertFalse(SharingGate.shared.isSharing())
        assertFalse(indicatorShown())
        assertFalse(SharingGate.shared.shouldPrompt())
        assertFalse(line(R.string.share_prompt_title) in c.screen.texts())
    }
}
