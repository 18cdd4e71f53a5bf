package om.tikram.app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper

/**
 * Trip fixes over the platform [LocationManager], from the GPS and network
 * providers.
 */
class AndroidTripFixes(context: Context) : TripFixes {

    /**
     * Written from main-looper callbacks and read from whatever thread calls latest(); volatile
     * makes each read see the last write.
     */
    @Volatile
    private var newest: TripFix? = null
    private var listening = false

    // Application context only — a manager is a system object, not UI.
    private val app = context.applicationContext
    /**
     * Null when the service is unavailable; start() then returns at once and latest() stays null.
     */
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    // GPS and the handset's own network estimate both count; the newest fix wins.
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val fix = location.toFix()
            val current = newest
            // An equal time replaces the held fix. An older fix arriving late from the slower
            // provider never overwrites a newer one.
            if (current == null || fix.atMs >= current.atMs) newest = fix
        }

        // Deprecated in the API; kept empty.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    override fun permitted(): Boolean {
        return app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission") // a missing grant is caught below
    override fun start() {
        // Once any provider is registered, a provider enabled later is not added until stop() then
        // start().
        if (listening) return
        val manager = this.manager ?: return
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (!manager.isProviderEnabled(provider)) continue
                // A zero minimum distance asks for updates on time alone, including while standing
                // still.
                manager.requestLocationUpdates(
                    provider,
                    UPDATE_MS,
                    0f,
                    listener,
                    Looper.getMainLooper(),
                )
                // Set if at least one provider registered. With both disabled it stays false, so
                // latest() tries start() again.
                listening = true
            } catch (_: SecurityException) {
                // Not granted at this moment; the caller re-checks permitted()
                // on every tick, so a later grant starts fixes on its own.
            } catch (_: IllegalArgumentException) {
                // Provider vanished between the check and the request.
            }
        }
    }

    override fun stop() {
        // A restarted sender must not read the previous job's last fix.
        newest = null
        // The fix is cleared even when nothing was registered.
        if (!listening) return
        listening = false
        try {
            manager?.removeUpdates(listener)
        } catch (_: SecurityException) {
            // Never take the sender down over it.
        }
    }

    override fun latest(): TripFix? {
        // Self-healing: a grant that lands while stopped starts fixes here.
        if (!listening && permitted()) start()
        return newest
    }

    private companion object {
        /**
         * Update interval asked of each provider; the sender reads whatever
         * fix is newest at each of its ticks.
         */
        const val UPDATE_MS = 10_000L
    }

    private fun Location.toFix(): TripFix {
        // isMock exists from API 31; older releases only have the deprecated flag.
        val mock = if (Build.VERSION.SDK_INT >= 31) {
            isMock
        } else {
            @Suppress("DEPRECATION") isFromMockProvider
        }
        return TripFix(
            atMs = time, // the fix time — "the fix is fresh" is judged off this
            lat = latitude,
            lng = longitude,
            accuracyM = if (hasAccuracy()) accuracy.toDouble() else null,
            speedMps = if (hasSpeed()) speed.toDouble() else null,
            mock = mock,
        )
    }
}
