/*
 * Builds the staff, tech and pro tab lists and maps a tapped tab index to a RoleNav root or go
 * call. Indices beyond a handler's numbered cases, negative ones included, fall to its else
 * branch. It also opens the app's notification settings.
 */
package om.tikram.app.flow

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import om.tikram.app.R
import om.tikram.app.design.IconName
import om.tikram.app.feature.roles.RoleTab
import om.tikram.app.navigation.RoleNav

// ─── Role router configs ─────────────────────────────────────────────

@Composable
fun staffTabs(): List<RoleTab> = roleTabs(STAFF_TABS)

@Composable
fun techTabs(): List<RoleTab> = roleTabs(TECH_TABS)

@Composable
fun proTabs(): List<RoleTab> = roleTabs(PRO_TABS)

// ─── Role tab→route maps ─────────────────────────────────────────────

fun onCustomerTab(model: FlowModel, nav: RoleNav, index: Int) = when (index) {
    // When nav reports no rn-jobs route, tab 1 falls back to the home root.
    0 -> nav.root("hm-home"); 1 -> if (nav.exists("rn-jobs")) nav.go("rn-jobs") else nav.root("hm-home")
    2 -> nav.go("by-home"); else -> nav.go("rn-me")
}

fun onStaffTab(model: FlowModel, nav: RoleNav, index: Int, from: String) = when (index) {
    // Tapping tab 0 while on rn-home-staff moves on to staff jobs; from anywhere else it returns
    // to staff home.
    0 -> if (from == "rn-home-staff") nav.go("rn-jobs-staff") else nav.root("rn-home-staff")
    1 -> nav.go("by-home"); else -> nav.go("rn-me")
}

fun onTechTab(model: FlowModel, nav: RoleNav, index: Int) = when (index) {
    0 -> nav.root("rn-tech-today")
    // With no techJobId selected, tab 1 acts like tab 0.
    1 -> if (model.roles.techJobId != null) nav.go("rn-tech-job") else nav.root("rn-tech-today")
    else -> nav.go("rn-me")
}

fun onProTab(model: FlowModel, nav: RoleNav, index: Int) = when (index) {
    0 -> nav.root("rn-pro-leads"); else -> nav.go("pr-payout")
}

// Opens the system notification settings for this app; false if no activity handles it.
internal fun openNotificationSettings(context: Context): Boolean =
    try {
        val intent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
            }
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
