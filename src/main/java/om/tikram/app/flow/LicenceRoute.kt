package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import om.tikram.app.feature.onboarding.LicenceScreen

// Licence onboarding route: loads the licence book and passes the licence screen its
// state and a save action.
@Composable
fun LicenceRoute(
    model: FlowModel,
    back: () -> Unit,
    onContinue: () -> Unit,
) {
    // Keyed on Unit, so the book is pulled once when this route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.pullLicenceBook() }
    // onContinue goes to saveLicence, so moving forward is left to the model instead of being
    // called here.
    LicenceScreen(
        book = model.licenceBook(),
        language = model.language,
        onBack = back,
        onContinue = { electrical, gas, others, offered ->
            model.saveLicence(electrical, gas, others, offered, onContinue)
        },
        requiredTrades = model.licenceRequiredTrades,
        saving = model.licenceSaving,
    )
}
