/*
 * Shared test steps: the phone's main looper, the helper switch, the service as the system
 * connects it, and a clean slate between tests (the app's process-wide objects outlive a test).
 */
package site.raldenor.companion

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.PhoneScreen
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import site.raldenor.companion.standin.StandIn

internal val app get() = RuntimeEnvironment.getApplication()

internal fun prefs() = app.getSharedPreferences("companion", Context.MODE_PRIVATE)

/** Runs what the main looper has due now. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Moves the main looper's clock on by [ms], running what falls due. */
internal fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until [done] holds (worker threads and sockets run in real time), longer than the app's 10 s HTTP timeouts. */
internal fun until(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (done()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Switches the helper on (or off) in the accessibility settings. */
internal fun helperOn(on: Boolean = true) {
    Settings.Secure.putString(
        app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        if (on) "site.raldenor.companion/.CompanionAccessibilityService" else "",
    )
}

/** Stores a token the stand-ins accept, as pairing would. */
internal fun pair(): String = StandIn.start().issueToken().also {
    prefs().edit().putString("token", it).putString("device_id", "dev-1").commit()
}

/** Creates the service and connects it, as the system does once the helper is switched on. */
internal fun connectService(): CompanionAccessibilityService {
    helperOn()
    val service = Robolectric.setupService(CompanionAccessibilityService::class.java)
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }
        .invoke(service)
    return service
}

// Activities launched by the current test, destroyed by cleanSlate so their screens stop drawing.
private val launched = mutableListOf<ActivityController<MainActivity>>()

/** Launches MainActivity (with [intent], if given) and lets its first frame settle. */
internal fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
    else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().also { launched += it; idle() }

internal val ActivityController<MainActivity>.screen get() = PhoneScreen.of(get())

/** Forgets what an earlier test left in the app's process-wide objects and in the stand-ins. */
internal fun cleanSlate() {
    launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    launched.clear()
    CompanionAccessibilityService.instance?.onDestroy()
    SharingGate.shared.end()
    SharingGate.shared.resume()
    ConfirmSession.shared.clear()
    FormSession.shared.clear()
    StandIn.start().reset()
}
