/*
 * The start command, `mvn -B test -Dtest=StartPhone`: starts the app as a phone would, with what
 * it needs from stubs/ — the stand-in servers on loopback, the helper switched on in the
 * accessibility settings and connected, MainActivity launched in Robolectric. It prints the pairing
 * code that the stand-in issued and the texts on the screen, and saves target/screen.png. Its name
 * does not end in Test, so the normal test run leaves it out.
 */
package site.raldenor.companion

import android.accessibilityservice.AccessibilityService
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.PhoneScreen
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.raldenor.companion.standin.StandIn

@RunWith(RobolectricTestRunner::class)
class StartPhone {
    @Test
    fun start() {
        // issueCode prints the code.
        StandIn.start().issueCode()

        Settings.Secure.putString(
            RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "site.raldenor.companion/.CompanionAccessibilityService",
        )
        val service = Robolectric.setupService(CompanionAccessibilityService::class.java)
        // What the system does once it has bound an enabled accessibility service.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }
            .invoke(service)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = PhoneScreen.of(activity)
        val texts = screen.texts()
        println("On the screen:")
        texts.forEach { println("  $it") }
        val png = File("target/screen.png")
        png.parentFile.mkdirs()
        screen.savePng(png)
        println("Screen saved as ${png.path}")

        assertTrue("the screen shows no text", texts.isNotEmpty())
        assertTrue("no screen.png", png.length() > 0)
    }
}
