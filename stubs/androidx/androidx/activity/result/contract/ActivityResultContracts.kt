/*
 * Stand-in for androidx.activity.result.contract (androidx.activity is not served here): the two
 * permission contracts, which turn an input into the permissions to request and the system's
 * answer into the callback's result.
 */
package androidx.activity.result.contract

import android.content.pm.PackageManager

/** What a launcher requests for an input [I], and how the answer becomes an [O]. */
abstract class ActivityResultContract<I, O> {
    internal abstract fun permissions(input: I): Array<String>

    internal abstract fun parseResult(permissions: Array<String>, grantResults: IntArray): O
}

/** The contracts the app uses. */
object ActivityResultContracts {
    /** One permission; the result is true when it was granted (false when the request was cancelled). */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun permissions(input: String) = arrayOf(input)

        override fun parseResult(permissions: Array<String>, grantResults: IntArray) =
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
    }

    /** Several permissions; the result maps each answered permission to whether it was granted. */
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun permissions(input: Array<String>) = input

        override fun parseResult(permissions: Array<String>, grantResults: IntArray) =
            permissions.zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
    }
}
