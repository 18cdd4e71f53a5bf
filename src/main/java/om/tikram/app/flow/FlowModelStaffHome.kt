package om.tikram.app.flow

import om.tikram.app.navigation.RoleNav

// The staff home's header and voice actions.

/** The mic on the staff home: opens the ask composer, as the home's mic does. */
fun FlowModel.onVoice(nav: RoleNav) {
    openAskFromHome(nav.go, composer = true)
}

/** Shows every role the account holds, in the context switcher. */
fun FlowModel.openAllRoles(nav: RoleNav) {
    switcherOpen = true
}

/** Opens the member's own profile (Me). */
fun FlowModel.openProfile(nav: RoleNav) {
    nav.go("rn-me")
}
