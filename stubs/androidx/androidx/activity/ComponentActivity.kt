/*
 * Stand-in for androidx.activity.ComponentActivity (androidx.activity is not served here): an
 * android.app.Activity that hands permission answers to launchers registered with
 * registerForActivityResult, and owns the screen that setContent builds.
 */
package androidx.activity

import android.app.Activity
import androidx.activity.compose.PhoneScreen
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

/**
 * An activity whose permission requests go through [ActivityResultLauncher]s. Each launcher's
 * request code is its place in the registration order.
 */
open class ComponentActivity : Activity() {
    private val launchers = ArrayList<ActivityResultLauncher<*>>()

    /** The screen setContent built for this activity; closed in onDestroy. */
    internal var screen: PhoneScreen? = null

    /**
     * Registers [callback] for the answers to requests made by [contract]; the returned launcher
     * starts such a request. Call it before the activity is created (e.g. from a field initializer).
     */
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> {
        val launcher = ActivityResultLauncher(this, launchers.size, contract::permissions) { permissions, grantResults ->
            callback(contract.parseResult(permissions, grantResults))
        }
        launchers += launcher
        return launcher
    }

    /** Hands the system's answer to the launcher whose request code it carries. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        launchers.getOrNull(requestCode)?.deliver(permissions, grantResults)
    }

    override fun onDestroy() {
        screen?.dispose()
        screen = null
        super.onDestroy()
    }
}
