/*
 * Requests one current location from the best enabled provider and reports it through a callback.
 * Failed permission, service or provider checks return null early. Otherwise a delayed timeout and
 * the location callback race to settle a shared flag, and only the first outcome is posted to the
 * main looper.
 */
package site.raldenor.companion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * یک مختصات آنی (تک‌بار، تا حدّ امکان دقیق) — فقط در زمانِ فراخوانی، نه ردیابی پس‌زمینه.
 * اگر مجوز نباشد، مکان فعال نباشد، موفّق نشود یا تا [TIMEOUT_MS] نتیجه‌ای نیاید، `null` می‌دهد.
 * نتیجه فقط یک‌بار و روی نخِ اصلی تحویل می‌شود.
 */
object LocationFix {
  const val TIMEOUT_MS = 20_000L

  fun once(context: Context, done: (Fix?) -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    val settled = AtomicBoolean(false)

    // compareAndSet lets exactly one of the timeout, the location callback or a thrown exception
    // deliver a result; later calls are ignored, such as the timeout firing after a successful
    // fix.
    fun finish(f: Fix?) {
      if (settled.compareAndSet(false, true)) handler.post { done(f) }
    }

    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (!fine && !coarse) { finish(null); return }

    val lm = context.getSystemService(LocationManager::class.java) ?: run { finish(null); return }
    // Providers are checked in the order GPS, network, then fused, so GPS off and network on picks
    // network; an exception from these queries means no provider.
    val provider = try {
      when {
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        lm.hasProvider(LocationManager.FUSED_PROVIDER) && lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
        else -> null
      }
    } catch (e: Exception) { null }
    if (provider == null) { finish(null); return }

    val cancel = CancellationSignal()
    // When the timeout fires, the signal cancels the pending request before null is delivered.
    handler.postDelayed({ cancel.cancel(); finish(null) }, TIMEOUT_MS)
    try {
      lm.getCurrentLocation(provider, cancel, context.mainExecutor) { loc ->
        if (loc == null) finish(null)
        else finish(Fix(loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy else null))
      }
    } catch (e: Exception) {
      finish(null)
    }
  }
}
