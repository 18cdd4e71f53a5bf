/*
 * Supplies the phone's position through the platform LocationManager, either the last known fix
 * from lastKnownPin or a fresh one-shot fix. current asks every enabled provider in PROVIDERS at
 * once: getCurrentLocation on Android 11 and later, requestSingleUpdate on the main looper before
 * that. A shared done flag lets only the first non-null fix reach onFix. Each request adds its
 * cancel action to a list, and the returned function runs them all to stop requests still pending.
 */
package om.tikram.app.feature.places

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper

/**
 * Reads the phone's position from the platform location service.
 */
class AndroidPhonePinSource(private val context: Context) : PhonePinSource {

    /**
     * Looked up on every access; null when the service is missing or is not a LocationManager.
     */
    private val manager: LocationManager?
        get() = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    override fun lastKnown(): PhonePin? = lastKnownPin(context)

    @SuppressLint("MissingPermission")
    override fun current(onFix: (PhonePin) -> Unit): () -> Unit {
        // Without permission or a manager nothing is requested, and the returned stop function
        // does nothing.
        if (!hasLocationPermission(context)) return {}
        val lm = manager ?: return {}

        @Suppress("ktlint:standard:property-naming")
        val stops = mutableListOf<() -> Unit>()

        @Suppress("ktlint:standard:property-naming")
        var done = false
        fun deliver(location: Location?) {
            // Callbacks run on the main thread, so the flag needs no locking; a null result is
            // ignored and another provider may still answer.
            if (location == null || done) return
            done = true
            onFix(location.toPin())
        }

        // Every enabled provider is asked; whichever answers first wins.
        PROVIDERS.filter {
            // A provider whose status check throws is treated as disabled.
            try {
                lm.isProviderEnabled(it)
            } catch (_: Exception) {
                false
            }
        }
            .forEach { provider ->
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val cancel = CancellationSignal()
                        lm.getCurrentLocation(provider, cancel, context.mainExecutor) { loc ->
                            deliver(loc)
                        }
                        stops += { cancel.cancel() }
                    } else {
                        val listener = object : LocationListener {
                            override fun onLocationChanged(location: Location) =
                                deliver(location)

                            @Deprecated("Deprecated in Java")
                            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                            override fun onProviderEnabled(provider: String) {}

                            override fun onProviderDisabled(provider: String) {}
                        }
                        lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                        stops += { lm.removeUpdates(listener) }
                    }
                } catch (_: SecurityException) {
                    // The permission is missing; this provider is skipped.
                } catch (_: IllegalArgumentException) {
                    // This build has no such provider.
                }
            }

        // Each stop action's errors are swallowed so one failing removal cannot keep the rest from
        // running.
        return { stops.forEach { runCatching { it() } } }
    }

    private companion object {
        val PROVIDERS = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
        )
    }
}
