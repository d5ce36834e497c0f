/*
 * Redeems the typed pairing code for the code screen: register runs on a worker thread and its
 * result is written back into the screen's busy and error slots on the UI thread.
 */
package site.raldenor.companion

import androidx.compose.runtime.MutableState

/**
 * Redeems [value] once; null from register means the token is saved and [onConnected] runs. An
 * empty code or a request already running makes the call do nothing.
 */
internal fun connectCode(
    busy: MutableState<Boolean>,
    value: MutableState<String>,
    error: MutableState<Pair<Int, Int?>?>,
    activity: MainActivity,
    onConnected: () -> Unit,
) {
    if (busy.value || value.value.isEmpty()) return
    busy.value = true
    error.value = null
    // The value is copied before the thread starts, so the worker never reads Compose state.
    val typed = value.value
    Thread {
        val err = try {
            activity.register(typed)
        } catch (_: Exception) {
            Pair(R.string.err_offline, null)
        }
        activity.runOnUiThread {
            busy.value = false
            error.value = err
            // The error is cleared to null on success, and onConnected runs only then.
            if (err == null) onConnected()
        }
    }.start()
}
