// The activity's setup jobs through the stand-in screen: helper off, pairing, waiting, still needed, turn off, stopped, spoken lines.
package site.raldenor.companion

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import site.raldenor.companion.standin.StandIn

@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {
    private val stand get() = StandIn.start()

    @Before fun setUp() = cleanSlate()

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun started(c: ActivityController<MainActivity>) = shadowOf(c.get()).nextStartedActivity

    private fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("raldenor://start?code=$code"))

    /** Paired, helper connected and welcomed (microphone and contacts granted when [grant]), then launched. */
    private fun ready(grant: Boolean = true): ActivityController<MainActivity> {
        if (grant) shadowOf(app).grantPermissions(RECORD_AUDIO, READ_CONTACTS)
        pair()
        val service = connectService()
        until("the relay's welcome") { service.link?.isOpen() == true }
        return launch()
    }

    @Test fun helperOffScreen() {
        // Sideloaded on API 35: installer unknown, restricted settings not yet allowed.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:access_restricted_settings", Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED,
        )
        val c = launch()
        val screen = c.screen
        assertTrue(screen.texts().containsAll(listOf(s(R.string.missing_helper_off), "Step 1 of 3")))
        assertFalse(s(R.string.action_turn_off) in screen.texts())
        screen.click(s(R.string.action_open_switch)); idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(c).action)
        assertTrue(prefs().getBoolean("rs_switch", false))
        idleFor(1000)
        assertTrue("Step 2 of 3" in screen.texts())
        screen.click(s(R.string.action_open_app_info)); idle()
        val info = started(c)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        assertEquals("package:${app.packageName}", info.dataString)
        screen.click(s(R.string.action_start_over)); idle()
        assertTrue("Step 1 of 3" in screen.texts())
        // Turn off is offered once enrolled.
        prefs().edit().putString("token", "t").commit()
        idleFor(1000)
        assertTrue(s(R.string.action_turn_off) in screen.texts())
        // Installed by a store: the plain screen.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        val plain = launch().screen.texts()
        assertTrue(s(R.string.helper_taps) in plain)
        assertFalse(plain.any { it.startsWith("Step") })
    }

    @Test fun pairByTypedCode() {
        val service = connectService()
        val screen = launch().screen
        assertTrue(s(R.string.missing_not_connected) in screen.texts())
        screen.click(s(R.string.action_type_code)); idle()
        val connect = s(R.string.action_connect)
        assertFalse(screen.isEnabled(connect))
        screen.setText(" zzzzzzzz "); idle()
        assertTrue("ZZZZZZZZ" in screen.texts())
        fun tryConnect(shows: String) {
            screen.click(connect); idle()
            until(shows) { shows in screen.texts() }
        }
        tryConnect(s(R.string.err_code_invalid))
        stand.respondWith(REGISTER, MockResponse().setResponseCode(503))
        tryConnect(s(R.string.err_http, 503))
        stand.respondWith(REGISTER, MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        tryConnect(s(R.string.err_offline))
        stand.respondWith(REGISTER, null)
        val code = stand.issueCode()
        screen.setText(code.lowercase()); idle()
        screen.click(connect)
        until("the token saved") { prefs().getString("token", null) != null }
        val reg = stand.registrations.single()
        assertEquals(code, reg.getString("code"))
        assertEquals(reg.getString("token"), prefs().getString("token", null))
        assertEquals(reg.getString("device_id"), prefs().getString("device_id", null))
        until("the link refreshed") { service.link != null }
    }

    @Test fun pairByLink() {
        val service = connectService()
        val c = launch(link("ZZZZZZZZ"))
        val screen = c.screen
        until("the link's error") { s(R.string.err_code_invalid) in screen.texts() }
        val code = stand.issueCode()
        // newIntent leaves the main looper alone, so the worker's answer is still queued.
        c.newIntent(link(code))
        val shown = screen.texts()
        assertTrue(s(R.string.connecting_by_link) in shown && s(R.string.err_code_invalid) !in shown)
        until("the token saved") { prefs().getString("token", null) != null }
        assertEquals(code, stand.registrations.single().getString("code"))
        until("the link refreshed") { service.link != null }
        // A token is stored now: a further link registers nothing.
        c.newIntent(link(stand.issueCode()))
        Thread.sleep(500); idle()
        assertEquals(1, stand.registrations.size)
    }

    @Test fun waitingForRaldenor() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, READ_CONTACTS)
        stand.respondWith(WS, MockResponse().setResponseCode(503))
        pair()
        val service = connectService()
        val screen = launch().screen
        assertTrue(screen.texts().containsAll(listOf(s(R.string.missing_waiting), s(R.string.waiting_body))))
        until("two failed attempts") { idleFor(1000); service.link!!.attempts >= 2 }
        idleFor(1000)
        assertTrue(s(R.string.waiting_retry) in screen.texts())
        stand.respondWith(WS, null)
        until("the relay's welcome") { idleFor(1000); service.link!!.isOpen() }
        idleFor(1000)
        assertTrue(s(R.string.talk_ready) in screen.texts())
    }

    @Test fun stillNeededSheet() {
        val c = ready(grant = false)
        val screen = c.screen
        val sheet = listOf(s(R.string.still_title), s(R.string.still_mic), s(R.string.still_contacts))
        assertTrue(screen.texts().containsAll(sheet))
        screen.click(s(R.string.action_mic_allow)); idle()
        val ask = shadowOf(c.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), ask.requestedPermissions)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        c.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertFalse(s(R.string.still_mic) in screen.texts())
        screen.click(s(R.string.action_not_now)); idle()
        assertEquals(13, prefs().getInt("still_needed_checked_version", 0))
        assertTrue(s(R.string.talk_ready) in screen.texts())
        // Once per version: contacts are still missing, yet a new launch goes straight to talk.
        val again = launch().screen.texts()
        assertFalse(s(R.string.still_title) in again)
        assertTrue(s(R.string.talk_ready) in again)
    }

    @Test fun turnOff() {
        val c = ready()
        val screen = c.screen
        screen.click(s(R.string.action_turn_off)); idle()
        assertTrue(s(R.string.dialog_off_title) in screen.texts())
        screen.click(s(R.string.dialog_off_confirm)); idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(c).action)
        assertTrue(s(R.string.turnoff_waiting) in screen.texts())
        assertNotNull(prefs().getString("token", null))
        helperOn(false)
        c.pause().resume(); idle()
        assertNull(prefs().getString("token", null))
        assertNull(prefs().getString("device_id", null))
        assertTrue(s(R.string.turnoff_done) in screen.texts())
        screen.click(s(R.string.action_close)); idle()
        assertTrue(c.get().isFinishing)
    }

    @Test fun stoppedThenStartAgain() {
        val c = ready()
        val screen = c.screen
        val service = CompanionAccessibilityService.instance!!
        assertTrue(service.grantSharing())
        idleFor(1000)
        screen.click(s(R.string.action_stop_sharing)); idle()
        idleFor(1000)
        assertTrue(s(R.string.stopped_body) in screen.texts())
        assertFalse(s(R.string.talk_ready) in screen.texts())
        screen.click(s(R.string.action_start_again)); idle()
        until("the relay's welcome again") { service.link?.isOpen() == true }
        idleFor(1000)
        assertTrue(s(R.string.talk_ready) in screen.texts())
    }

    @Test fun spokenStatusLines() {
        fun voice() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
            it.onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        launch()
        assertEquals(listOf(s(R.string.missing_helper_off)), voice().spokenTextList)
        val c = ready()
        val tts = voice()
        c.pause().resume(); idleFor(1000); idleFor(1000)
        assertEquals(1, tts.spokenTextList.count { it == s(R.string.talk_ready) })
        c.newIntent(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_STOPPED)); idle()
        idleFor(1000); idleFor(1000)
        assertEquals(1, tts.spokenTextList.count { it == s(R.string.stopped_line) })
    }

    private companion object {
        const val REGISTER = "/v1/companion/register"
        const val WS = "/v1/companion/ws"
    }
}
