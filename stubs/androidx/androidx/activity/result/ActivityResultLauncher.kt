/*
 * Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity is not served
 * here): starts a permission request; ComponentActivity hands the answer back through it.
 */
package androidx.activity.result

import android.app.Activity

/** Starts requests of one contract; made by ComponentActivity.registerForActivityResult. */
class ActivityResultLauncher<I> internal constructor(
    private val activity: Activity,
    private val requestCode: Int,
    private val permissions: (I) -> Array<String>,
    internal val deliver: (permissions: Array<String>, grantResults: IntArray) -> Unit,
) {
    /** Asks the system for the permissions that [input] names; the answer reaches the callback. */
    fun launch(input: I) {
        activity.requestPermissions(permissions(input), requestCode)
    }
}
