/*
 * Each route runs one load on the shared FlowModel, then draws its screen from that model's value
 * and saving flag, with back navigation and a save callback into the model.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import om.tikram.app.feature.roles.DirectPayScreen
import om.tikram.app.feature.roles.HomeHistoryScreen
import om.tikram.app.feature.roles.VoluntaryFeeScreen

@Composable
fun DirectPayRoute(model: FlowModel, back: () -> Unit) {
    // Keyed on Unit, the load runs once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) { model.loadDirectPay() }
    DirectPayScreen(model.directPay, model.directPaySaving, back) { model.saveDirectPay(it) }
}

@Composable
fun VoluntaryFeeRoute(model: FlowModel, back: () -> Unit) {
    LaunchedEffect(Unit) { model.loadVoluntaryFee() }
    VoluntaryFeeScreen(model.voluntaryFeeBp, model.voluntaryFeeSaving, back) { model.saveVoluntaryFee(it) }
}

@Composable
fun HomeHistoryRoute(model: FlowModel, back: () -> Unit) {
    LaunchedEffect(Unit) { model.loadHistoryUse() }
    HomeHistoryScreen(model.historyUse, model.historyUseSaving, back) { model.saveHistoryUse(it) }
}
