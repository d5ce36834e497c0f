/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core is not served here): the
 * permission check the app calls.
 */
package androidx.core.content

import android.content.Context
import android.os.Process

/** Context helpers. */
object ContextCompat {
    /** PERMISSION_GRANTED when this process holds [permission], else PERMISSION_DENIED. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
