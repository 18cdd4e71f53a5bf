package om.tikram.app.navigation

import om.tikram.app.flow.FlowModel

/**
 * When the model asks for AI consent, clears the request and goes to the consent screen.
 */
internal fun promptConsent(model: FlowModel, go: (String) -> Unit) {
    if (model.consentAsk) {
        // Clearing the flag before navigating means one request leads to only one trip to consent.
        model.consentAsk = false
        go(MainFlow.AI_CONSENT)
    }
}
