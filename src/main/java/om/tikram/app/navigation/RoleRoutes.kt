/*
 * Registers the role screens as composable destinations, each keyed by a fixed route string with
 * no argument placeholders, so no navigation arguments are parsed. Every screen shares the one
 * FlowModel passed in. The nav lambda is invoked inside each destination's content block, not when
 * the graph is built, so each screen gets whatever RoleNav it returns at composition. Some screens
 * receive the whole RoleNav, while others get only its back callback or a few of its members.
 */
package om.tikram.app.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import om.tikram.app.feature.feedback.MyReportsRoute
import om.tikram.app.feature.roles.LicencesRoute
import om.tikram.app.flow.AddProRoute
import om.tikram.app.flow.BusinessCapabilitiesRoute
import om.tikram.app.flow.BusinessHoursRoute
import om.tikram.app.flow.BusinessLocationRoute
import om.tikram.app.flow.BusinessRoute
import om.tikram.app.flow.BusinessWhereRoute
import om.tikram.app.flow.DirectPayRoute
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.HomeHistoryRoute
import om.tikram.app.flow.HouseholdJoinRoute
import om.tikram.app.flow.HouseholdRoute
import om.tikram.app.flow.MeHomeRoute
import om.tikram.app.flow.MeLanguageRoute
import om.tikram.app.flow.MeRoute
import om.tikram.app.flow.OpsRoute
import om.tikram.app.flow.PinChangeRoute
import om.tikram.app.flow.PlacesRoute
import om.tikram.app.flow.ProInboxRoute
import om.tikram.app.flow.ProKnowledgeRoute
import om.tikram.app.flow.ProLeadsRoute
import om.tikram.app.flow.StaffHomeRoute
import om.tikram.app.flow.StaffJobsRoute
import om.tikram.app.flow.StyleRoute
import om.tikram.app.flow.TechJobRoute
import om.tikram.app.flow.TechTodayRoute
import om.tikram.app.flow.VoiceSettingsRoute
import om.tikram.app.flow.VoluntaryFeeRoute

/**
 * Registers the role screens onto the given graph builder.
 */
fun NavGraphBuilder.roleDestinations(
    model: FlowModel,
    nav: () -> RoleNav,
) {
    // ---- Me (the client) ----
    composable("rn-me") { MeRoute(model, nav()) }
    // Licences and reports get only nav().back and no model, so back is the only RoleNav member
    // they are handed.
    composable("rn-me-licences") { LicencesRoute(nav().back) }
    composable("rn-me-reports") { MyReportsRoute(nav().back) }
    composable("rn-me-home") { MeHomeRoute(model, nav().back) }

    // ---- Staff ----
    composable("rn-home-staff") { StaffHomeRoute(model, nav()) }
    // Staff screens receive the full RoleNav, so they can reach any member it exposes, not just
    // back.
    composable("rn-jobs-staff") { StaffJobsRoute(model, nav()) }

    // ---- The technician ----
    composable("rn-tech-today") { TechTodayRoute(model, nav()) }
    // The route carries no job id, so the job this screen shows cannot come from navigation
    // arguments.
    composable("rn-tech-job") { TechJobRoute(model, nav()) }

    // ---- The office ----
    composable("rn-pro-leads") { ProLeadsRoute(model, nav()) }
    composable("rn-inbox") { ProInboxRoute(model, nav()) }
    composable("rn-ops") { OpsRoute(model, nav()) }

    // ---- The member's own account ----
    composable("vc-16-settings-voice") { VoiceSettingsRoute(model, nav()) }
    // From here on, most account screens get the model plus back only.
    composable("rn-me-style") { StyleRoute(model, nav().back) }
    composable("rn-me-history") { HomeHistoryRoute(model, nav().back) }
    composable("rn-me-voluntary-fee") { VoluntaryFeeRoute(model, nav().back) }
    composable("rn-me-direct-pay") { DirectPayRoute(model, nav().back) }
    composable("rn-me-business-hours") { BusinessHoursRoute(model, nav().back) }
    composable("rn-me-business-capabilities") { BusinessCapabilitiesRoute(model, nav().back) }
    composable("rn-me-business-where") { BusinessWhereRoute(model, nav().back) }
    composable("rn-me-business-location") { BusinessLocationRoute(model, nav().back) }
    // BusinessRoute takes no model, only go and back, and calls nav() once for each of them.
    composable("rn-me-business") { BusinessRoute(nav().go, nav().back) }
    composable("rn-me-knowledge") { ProKnowledgeRoute(model, nav().back) }
    composable("rn-me-places") { PlacesRoute(model, nav().back) }
    // Reuses PlacesRoute with addOpen = true, so this route differs from rn-me-places only in that
    // flag.
    composable("rn-me-places-add") { PlacesRoute(model, nav().back, addOpen = true) }
    composable("rn-me-security") { PinChangeRoute(model, nav().back) }
    composable("rn-me-language") {
        // nav() is called once and stored, so language, onLanguage and back all come from the same
        // RoleNav.
        val n = nav()
        MeLanguageRoute(n.language, n.onLanguage, n.back)
    }

    // ---- The household + the pro directory ----
    composable("rn-household") { HouseholdRoute(model, nav()) }
    composable("rn-household-join") { HouseholdJoinRoute(model, nav()) }
    // Household, join and add-pro screens all receive the full RoleNav.
    composable("rn-add-pro") { AddProRoute(model, nav()) }
}
