package om.tikram.app.feature.places

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * How long [locatePin] waits for its one-shot fix to come back before giving up rather than
 * spinning forever.
 */
const val CURRENT_FIX_TIMEOUT_MS = 20_000L

/**
 * Turns [source]'s continuous fixes into one-shot pins: returns the cached [PhonePin] right away
 * when there is one, otherwise the first fix it yields (cancelling the underlying subscription
 * before returning, so nothing leaks), or `null` if nothing comes back within [timeoutMs].
 */
suspend fun locatePin(source: PhonePinSource, timeoutMs: Long = CURRENT_FIX_TIMEOUT_MS): PhonePin? {
    source.lastKnown()?.let { return it }
    val deferred = CompletableDeferred<PhonePin>()
    // complete() succeeds only once, so only the first fix is kept and later fixes are ignored.
    val stop = source.current { fix -> deferred.complete(fix) }
    return try {
        withTimeoutOrNull(timeoutMs) { deferred.await() }
    } finally {
        // Runs on success, timeout and cancellation alike, so the subscription is always stopped.
        stop()
    }
}

/** True when either fine or coarse location permission has been granted. */
fun hasLocationPermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * A fix without accuracy gets null. Otherwise meters are truncated and floored at 0, so 12.7
 * becomes 12.
 */
internal fun Location.toPin(): PhonePin = PhonePin(
    lat = latitude,
    lng = longitude,
    accuracyM = accuracy.toInt().takeIf { hasAccuracy() }?.coerceAtLeast(0),
)

/**
 * The best last-known phone location (the provider whose cached fix is newest), or null without
 * permission or when nothing is cached. GPS-preferred but scan-wide: a network fix beats nothing.
 */
@SuppressLint("MissingPermission") // every location call is guarded by hasLocationPermission
fun lastKnownPin(context: Context): PhonePin? {
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    /** The provider candidates for a pin, strongest-first. */
    val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER,
    )
    // The newest fix by time wins, not the first provider. On equal times maxByOrNull keeps the
    // earliest entry, so GPS wins ties.
    return providers
        .mapNotNull {
            try {
                manager.getLastKnownLocation(it)
            } catch (e: SecurityException) {
                null
            }
        }
        .maxByOrNull { it.time }
        ?.toPin()
}
