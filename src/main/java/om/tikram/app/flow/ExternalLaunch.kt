package om.tikram.app.flow

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import om.tikram.app.R

/**
 * Starts activities of other apps (dialer, maps, navigation) from any context.
 */
object ExternalLaunch {
    fun activityOf(context: Context): Activity? {
        var c: Context? = context
        // Walks the ContextWrapper chain to the first Activity; application or service contexts
        // end with a null base and return null.
        while (c != null) {
            if (c is Activity) return c
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    fun prepared(
        context: Context,
        intent: Intent,
    ): Intent {
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws
        // AndroidRuntimeException. This changes the passed intent.
        if (activityOf(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /** Starts [intent] from the hosting Activity when there is one, otherwise
     *  as a new task; false when it cannot be launched. */
    fun start(
        context: Context,
        intent: Intent,
    ): Boolean {
        val a = activityOf(context)
        return try {
            // From an Activity no flag is added, so the other app opens in the caller's task.
            if (a != null) a.startActivity(intent) else context.startActivity(prepared(context, intent))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        } catch (_: AndroidRuntimeException) {
            false
        }
    }

    fun geoUri(
        lat: Double,
        lng: Double,
    ): String = NavApps.geoUri(lat, lng)

    fun mapsIntent(
        lat: Double,
        lng: Double,
    ): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri(lat, lng)))

    /** Which navigation app packages are installed on this device. */
    fun navPackages(context: Context): Set<String> {
        val pm = context.packageManager
        return NavApp.entries
            .map { it.pkg }
            .filter {
                // A package that is not installed throws NameNotFoundException; any exception
                // counts as not installed.
                try {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(it, 0)
                    true
                } catch (_: Exception) {
                    false
                }
            }.toSet()
    }

    fun navIntent(target: NavTarget): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(target.uri)).setPackage(target.pkg)

    fun navigate(
        context: Context,
        target: NavTarget,
    ): Boolean = start(context, navIntent(target))

    /** Whether [target]'s app is installed, enabled and resolves its
     *  navigation intent on this device. */
    fun launchable(
        context: Context,
        target: NavTarget,
    ): Boolean {
        val pm = context.packageManager
        // Any lookup failure, such as a missing package, makes the target not launchable.
        return try {
            @Suppress("DEPRECATION")
            val info = pm.getApplicationInfo(target.pkg, 0)
            // Requiring a resolving activity means navigate should not hit
            // ActivityNotFoundException for a target that passed this check.
            NavApps.usable(
                info.enabled,
                pm.getApplicationEnabledSetting(target.pkg),
                @Suppress("DEPRECATION")
                pm.resolveActivity(navIntent(target), 0) != null,
            )
        } catch (_: Exception) {
            false
        }
    }

    /** Build the dialer Intent — dial, never call (the user confirms). */
    fun dialIntent(number: String): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))

    /** Dialer Intent for the general emergency number. */
    fun emergencyDialIntent(context: Context): Intent = dialIntent(context.getString(R.string.emergency_number_general))
}
