/*
 * Renders each role route id as a preview frame built from RolesSample state in the requested
 * language, with callbacks that do nothing. The sids list gathers the ids this object draws
 * together with the ids of TechFrames and LeadsFrames. frame then draws its own five ids directly
 * and hands any other id to whichever of those two objects lists it.
 */
package om.tikram.app.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import om.tikram.app.feature.context.ContextSwitcherSheet
import om.tikram.app.feature.roles.MeScreen
import om.tikram.app.feature.roles.OpsScreen
import om.tikram.app.feature.roles.StaffHomeScreen
import om.tikram.app.feature.roles.StaffJobsScreen
import om.tikram.app.fixtures.RolesSample

/**
 * The role-surface frames, rendered with sample data and inert callbacks.
 */
object RoleFrames {

    /**
     * The five role ids come first, followed by the tech ids and then the leads ids, so a caller
     * walking this list visits the role frames before the rest.
     */
    val sids: List<String> = listOf(
        RoleFlow.ME,
        RoleFlow.SWITCH,
        RoleFlow.STAFF_HOME,
        RoleFlow.STAFF_JOBS,
        RoleFlow.OPS,
    ) + TechFrames.sids + LeadsFrames.sids

    @Composable
    fun frame(sid: String, language: String) {
        // One shared no-op lambda, so a tap on any wired control in a preview changes nothing.
        val noop: () -> Unit = {}
        // An id found in none of the three lists fails both membership checks in the else branch
        // and draws nothing.
        when (sid) {
            RoleFlow.ME -> MeScreen(
                state = RolesSample.me(language),
                onBack = noop,
                onRowKind = {},
                onClosePremises = noop,
                {},
                noop,
                noop,
            )

            // Box draws its children in order, so the sheet declared second is drawn on top of the
            // Me screen, and both are anchored top-left.
            RoleFlow.SWITCH -> Box(contentAlignment = Alignment.TopStart) {
                // The switcher sheet renders over the Me screen.
                MeScreen(
                    state = RolesSample.me(language),
                    onBack = noop,
                    onRowKind = {},
                    onClosePremises = noop,
                    {},
                    noop,
                    noop,
                )
                ContextSwitcherSheet(
                    state = RolesSample.switcher(language),
                    onSwitch = {},
                    onManageCrew = noop,
                    onAllyMode = noop,
                    null,
                    onDismiss = noop,
                    false,
                )
            }

            RoleFlow.STAFF_HOME -> StaffHomeScreen(
                state = RolesSample.staffHome(language),
                onToday = noop,
                onWages = noop,
                onStartWorking = noop,
                onSwitchContext = noop,
                noop,
                {},
            )

            RoleFlow.STAFF_JOBS -> StaffJobsScreen(
                RolesSample.staffJobs(language),
                {},
                {},
                noop,
                noop,
                {},
            )

            RoleFlow.OPS -> OpsScreen(onBack = noop, onAllowRegister = noop)

            else -> {
                // The tech and leads routes render their own frames.
                when (sid) {
                    in TechFrames.sids -> TechFrames.frame(sid, language)
                    in LeadsFrames.sids -> LeadsFrames.frame(sid, language)
                }
            }
        }
    }
}
