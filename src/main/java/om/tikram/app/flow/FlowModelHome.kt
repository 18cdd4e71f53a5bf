package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.navigation.RoleFlow

/** Reads the household's history-use setting under the active authority. */
fun FlowModel.loadHistoryUse() {
    val authority = currentSavedHomesAuthority() ?: return
    val current = { currentSavedHomesAuthority() == authority }
    launchAction {
        try {
            val use = loadHistoryUseRequest(current)
            if (current()) {
                historyUse = use
                historyUseLoaded = true
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: AuthIdentityChangedException) {
            // The household changed while reading; its successor reads its own.
        }
    }
}

/** Saves [next] as the household's history use; one save at a time. */
fun FlowModel.saveHistoryUse(next: HomeHistoryUse) {
    if (historyUseSaving) return
    val authority = currentSavedHomesAuthority() ?: return
    val current = { currentSavedHomesAuthority() == authority }
    historyUseSaving = true
    launchAction(onFail = { if (current()) historyUseSaving = false }) {
        try {
            val saved = saveHistoryUseSaved(authority, current, next)
            if (current()) {
                historyUse = saved
                historyUseLoaded = true
                historyUseSaving = false
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: AuthIdentityChangedException) {
            // Nothing was written for a household that is no longer active.
        }
    }
}

/** The switcher picked the context keyed [key]: switch to it and open its home through [open]. */
fun FlowModel.selectContext(key: String, open: (String) -> Unit) {
    val chosen = backend.contexts.contexts.value.firstOrNull { it.key == key } ?: return
    switchContext(chosen, open)
}

/** Opens the add-a-pro-role step, closing the switcher first. */
fun FlowModel.addRole(go: (String) -> Unit) {
    switcherOpen = false
    go(RoleFlow.ADD_PRO)
}
