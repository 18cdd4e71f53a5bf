package om.tikram.app.notify

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Gate for the system "send notifications" dialog: it is only asked once, and only at a named
 *  moment. */
object PermissionAsk {
    /**
     * API level that made POST_NOTIFICATIONS a runtime permission.
     */
    const val TIRAMISU = 33

    /** Pure: pre-33 has no runtime gate, and the dialog is never asked twice or without a moment. */
    fun shouldAsk(
        sdk: Int,
        granted: Boolean,
        askedBefore: Boolean,
        moment: AskMoment?,
    ): Boolean = sdk >= TIRAMISU && !granted && !askedBefore && moment != null

    fun granted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < TIRAMISU) true else
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Once markAsked has written true, shouldAsk returns false.
     */
    fun askedBefore(context: Context): Boolean =
        context.getSharedPreferences("tikram_notify", Context.MODE_PRIVATE)
            .getBoolean("asked_post_notifications", false)

    fun markAsked(context: Context) {
        context.getSharedPreferences("tikram_notify", Context.MODE_PRIVATE).edit()
            .putBoolean("asked_post_notifications", true).apply()
    }

    /** At most once per calendar day, counted in Muscat time. */
    fun offStripDue(lastShownDay: String?, today: String, live: Boolean, enabled: Boolean): Boolean =
        live && !enabled && lastShownDay != today

    /**
     * Muscat is UTC+4, so 21:00 UTC already counts as the next day; Locale.ROOT keeps the digits
     * ASCII so stored days compare as plain strings.
     */
    fun today(now: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("Asia/Muscat")
        }.format(Date(now))

    fun lastOffStripDay(context: Context): String? =
        context.getSharedPreferences("tikram_notify", Context.MODE_PRIVATE)
            .getString("off_strip_day", null)

    fun markOffStrip(context: Context) {
        context.getSharedPreferences("tikram_notify", Context.MODE_PRIVATE).edit()
            .putString("off_strip_day", today()).apply()
    }

    /** A failed launch is ignored: the user is no worse off than before they tapped. */
    fun openSettings(context: Context) {
        // The per-app notification settings screen needs API 26; older devices get the app details
        // page instead.
        val intent = if (Build.VERSION.SDK_INT >= 26)
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        else
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${context.packageName}"))
        try {
            // NEW_TASK lets a non-Activity context start the screen.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
        }
    }
}
