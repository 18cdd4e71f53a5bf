/*
 * Collects diagnostic details to attach to feedback reports: build facts, device hardware and
 * state, user display and accessibility settings, network state and timestamps. Each method is
 * stateless and reads fresh values from system services or the given clock value on every call, so
 * callers can invoke them in any order. Every system lookup is guarded so that a failing service
 * yields a fallback value such as false, "unknown" or null instead of an exception.
 */
package om.tikram.app.feature.feedback

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.util.DisplayMetrics
import android.view.accessibility.AccessibilityManager
import androidx.core.os.ConfigurationCompat
import om.tikram.app.BuildConfig
import om.tikram.app.notify.LiveUpdates
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object FeedbackDeviceInfo {

    /**
     * Shifting left by 20 multiplies by 1,048,576, so the threshold is 200 MiB, or 209,715,200
     * bytes.
     */
    private const val LOW_STORAGE_BYTES = 200L shl 20

    private const val GMS_PACKAGE = "com.google.android.gms"

    /**
     * Every field is a fixed literal except debug, which comes from BuildConfig, and transport,
     * which is "msg" only while LiveUpdates.syncSource is non-null.
     */
    fun build(): BuildInfo = BuildInfo(
        version = "600",
        code = 600,
        commit = "e8bb758b344300980197ba6c8dd63f93997e5540",
        type = "debug",
        debug = BuildConfig.DEBUG,
        backend = "live",
        baseUrl = "https://api.feedback.example/v1",
        transport = if (LiveUpdates.syncSource != null) "msg" else "legacy",
    )

    @SuppressLint("MissingPermission")
    fun device(context: Context): DeviceInfo {
        val app = context.applicationContext
        val cfg = context.resources.configuration
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        val memInfo = ActivityManager.MemoryInfo()
        // If the memory query fails or the manager is missing, totalMem stays 0, and the takeIf
        // below turns that into a null ramMb.
        try {
            am?.getMemoryInfo(memInfo)
        } catch (_: Throwable) {
        }

        // Integer division to MiB; for example 4,294,967,296 bytes gives 4096, which is above 3072
        // and classifies as "normal".
        val ramMb = memInfo.totalMem.takeIf { it > 0 }?.let { it / (1024 * 1024) }
        // The system low-RAM flag is checked first, so it wins even when ramMb is large; with a
        // null ramMb and no flag the class is "normal".
        val ramClass = when {
            am?.isLowRamDevice == true -> "low"
            ramMb != null && ramMb <= 3072 -> "small"
            else -> "normal"
        }

        return DeviceInfo(
            manufacturer = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            android = Build.VERSION.RELEASE ?: "",
            api = Build.VERSION.SDK_INT,
            gms = gmsPresent(app),
            ramClass = ramClass,
            ramMb = ramMb,
            widthDp = cfg.screenWidthDp,
            heightDp = cfg.screenHeightDp,
            densityDpi = cfg.densityDpi,
            lowStorage = try {
                // Free space usable by the app in its files directory; a failing check reports
                // false rather than low.
                app.filesDir.usableSpace < LOW_STORAGE_BYTES
            } catch (_: Throwable) {
                false
            },
            batterySaver = try {
                val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
                pm?.isPowerSaveMode == true
            } catch (_: Throwable) {
                false
            },
        )
    }

    /**
     * Reports true only when the package lookup succeeds; a missing package or any other exception
     * gives false.
     */
    fun gmsPresent(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(GMS_PACKAGE, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    } catch (_: Exception) {
        false
    }

    fun settings(context: Context, appLanguage: String, rtl: Boolean): SettingsInfo {
        val app = context.applicationContext
        val cfg = context.resources.configuration

        // The display-size setting moves densityDpi away from the stable density, for example
        // stable 420 and current 480 gives "larger"; a non-positive stable value gives "unknown".
        val stableDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        val fontSize = when {
            stableDpi <= 0 -> "unknown"
            cfg.densityDpi > stableDpi -> "larger"
            cfg.densityDpi < stableDpi -> "smaller"
            else -> "default"
        }

        val dark = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

        val accessibility = app.getSystemService(Context.ACCESSIBILITY_SERVICE)
            as? AccessibilityManager
        // TalkBack is reported only when accessibility is on and touch exploration is enabled; a
        // missing manager gives false.
        val talkBack = accessibility?.let {
            it.isEnabled && it.isTouchExplorationEnabled
        } ?: false

        // Reads the system configuration, so the result reflects the device language even when the
        // app uses its own language.
        val systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
            ?: Locale.getDefault()
        val systemLocaleTag = systemLocale.toLanguageTag()

        val fontScale = cfg.fontScale
        // Animations count as off only when the scale is exactly 0; an unset value defaults to 1
        // and a failed read counts as on.
        val animationsOn = try {
            android.provider.Settings.Global.getFloat(
                app.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) != 0f
        } catch (_: Throwable) {
            true
        }

        return SettingsInfo(
            appLanguage = appLanguage,
            systemLanguage = systemLocaleTag,
            rtl = rtl,
            fontScale = fontScale,
            displaySize = fontSize,
            dark = dark,
            talkBack = talkBack,
            animations = animationsOn,
        )
    }

    @SuppressLint("MissingPermission")
    fun connectivity(context: Context): ConnectivityInfo {
        return try {
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return ConnectivityInfo("unknown", false)

            // A missing active network or missing capabilities both report "offline" without a VPN
            // flag.
            val net = cm.activeNetwork
                ?: return ConnectivityInfo("offline", false)
            val caps = cm.getNetworkCapabilities(net)
                ?: return ConnectivityInfo("offline", false)

            val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

            // Wi-Fi is checked before cellular, so a network with both transports reports "wifi".
            val transport = if (!hasInternet) "offline" else when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
            // The VPN flag is read even when the transport is "offline".
            val vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ConnectivityInfo(transport, vpn)
        } catch (_: Exception) {
            ConnectivityInfo("unknown", false)
        }
    }

    fun muscat(nowMs: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Asia/Muscat") }
        // The "+04:00" suffix is a fixed literal appended after formatting, not derived from the
        // time zone.
        return f.format(Date(nowMs)) + " +04:00"
    }

    fun utc(nowMs: Long): String {
        // For nowMs 0 this yields "1970-01-01T00:00:00Z".
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        return f.format(Date(nowMs))
    }

    /**
     * Time since boot, including deep sleep, truncated to whole seconds, so 2,999 ms gives 2.
     */
    fun uptimeS(): Long = android.os.SystemClock.elapsedRealtime() / 1_000L
}
