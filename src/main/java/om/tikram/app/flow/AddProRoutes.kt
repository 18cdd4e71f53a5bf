package om.tikram.app.flow

import androidx.compose.runtime.Composable
import om.tikram.app.feature.roles.AddProScreen
import om.tikram.app.navigation.RoleNav

/**
 * The Add Pro route: binds the screen to the model's fields; editing a
 * field clears the notice that was raised about it.
 */
@Composable
internal fun AddProRoute(model: FlowModel, nav: RoleNav) {
    // Only the notice tied to the edited field is cleared; editing the CR number clears none, and
    // Offline or Failed notices stay until the model changes them.
    AddProScreen(
        tradeName = model.addProTradeName,
        onTradeName = { model.addProTradeName = it; if (model.addProNotice == AddProNotice.Name) model.addProNotice = null },
        kind = model.addProKind,
        onKind = { model.addProKind = it; if (model.addProNotice == AddProNotice.Kind) model.addProNotice = null },
        crNumber = model.addProCr,
        onCr = { model.addProCr = it },
        saving = model.addProSaving,
        waiting = model.addProWaiting,
        notice = model.addProNotice,
        onSubmit = { model.submitAddPro(nav.root) },
        onChange = { model.addProWaiting = false },
        onBack = { model.leaveAddPro(); nav.back() },
    )
}
