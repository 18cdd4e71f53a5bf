package om.tikram.app.flow

import om.tikram.app.data.model.ProMe

internal suspend fun rosterReadScoped(
    currentScope: () -> Boolean,
    model: FlowModel,
    rosterToken: ProAcceptReadToken,
): ScopedProAcceptValue<ProMe> {
    // Also checked before requesting, so nothing is fetched for a scope already replaced.
    check(currentScope()) { "Pro roster scope changed" }
    val result = model.backend.pro.proMe()
    // The scope may have changed while the roster was loading.
    check(currentScope()) { "Pro roster scope changed" }
    return ScopedProAcceptValue(rosterToken, result)
}
