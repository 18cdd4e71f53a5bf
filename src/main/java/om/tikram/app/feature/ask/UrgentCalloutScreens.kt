/*
 * Two Compose screens for an urgent callout flow. Each draws an immutable UI state and sends every
 * user action out through lambdas, so nothing changes until the caller supplies a new state. Both
 * share one layout: a status-bar spacer, an app bar with back, a pinned call button row, a
 * weighted scrolling body and a bottom action area, all inside TikramScreen. The confirm screen
 * shows hazard, disclaimer and price before confirming. The wait screen's body switches on the
 * open, eta, confirmed and price fields.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.design.Call9999Button
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.emergencyStringResource
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * Confirmation step. The ask button is always enabled, while the confirm button follows
 * state.canConfirm.
 */
@Composable
fun UrgentCalloutConfirmScreen(state: UrgentConfirmUi, onBack: () -> Unit, onCall: () -> Unit, onAsk: () -> Unit, onConfirm: () -> Unit) {
  val colors = LocalTikramColors.current
  TikramScreen {
    // fillMaxSize gives this column a bounded height, which the weighted body below needs in order
    // to take the leftover space.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Spacer(Modifier.height(statusBarInset()))
      TikramAppBar(stringResource(R.string.uc_confirm_title), onBack = onBack)
      Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Call9999Button(onCall) }
      // weight(1f) comes before verticalScroll, so the body scrolls inside the space left between
      // the call row and the buttons and never pushes them off screen. The padding sits inside the
      // scroll, so it scrolls with the content.
      Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        TikramText(state.hazard, TikramType.titleMedium, color = colors.ink)
        TikramText(state.disclaimer, TikramType.bodyMedium, color = colors.ink2)
        TikramText(stringResource(R.string.uc_not_regular), TikramType.bodyMedium, color = colors.ink)
        // A null price shows a missing-price notice. Otherwise the price is passed as the format
        // argument of uc_price_line and shown in the larger title style.
        if (state.price == null) TikramText(stringResource(R.string.uc_price_missing), TikramType.bodyMedium, color = colors.ink)
        else TikramText(stringResource(R.string.uc_price_line, state.price), TikramType.titleMedium, color = colors.ink)
      }
      Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        TonalButton(stringResource(R.string.uc_ask), onAsk)
        // canConfirm is read on its own, so this button can be enabled even when price is null.
        TonalButton(stringResource(R.string.uc_confirm_price), onConfirm, enabled = state.canConfirm)
      }
    }
    // Emitted after the column as its sibling inside TikramScreen, not as part of the column's
    // flow.
    HomeIndicatorMock()
  }
}

/**
 * Waiting step. Unlike the confirm screen, its confirm button is removed rather than disabled when
 * confirming is not possible.
 */
@Composable
fun UrgentCalloutWaitScreen(state: UrgentWaitUi, onBack: () -> Unit, onCall: () -> Unit, onConfirm: () -> Unit) {
  val colors = LocalTikramColors.current
  TikramScreen {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Spacer(Modifier.height(statusBarInset()))
      TikramAppBar(stringResource(R.string.uc_wait_title), onBack = onBack)
      Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Call9999Button(onCall) }
      Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        TikramText(stringResource(R.string.uc_wait_stay), TikramType.titleMedium, color = colors.ink)
        TikramText(state.disclaimer, TikramType.bodyMedium, color = colors.ink2)
        // A closed callout shows only the closed message, and the hazard, eta and price lines are
        // skipped.
        if (!state.open) {
          TikramText(emergencyStringResource(R.string.uc_wait_closed), TikramType.bodyMedium, color = colors.ink)
        } else {
          TikramText(state.hazard, TikramType.titleMedium, color = colors.ink)
          // A null eta falls back to the uc_wait_none text.
          TikramText(state.eta ?: stringResource(R.string.uc_wait_none), TikramType.titleMedium, color = colors.ink)
          // Branch order matters here. confirmed wins over price, so confirmed true with a price
          // of 12 shows the confirmed message, not the price line.
          when {
            state.confirmed -> TikramText(emergencyStringResource(R.string.uc_wait_confirmed), TikramType.bodyMedium, color = colors.ink)
            state.price == null -> TikramText(stringResource(R.string.uc_wait_price_later), TikramType.bodyMedium, color = colors.ink)
            else -> TikramText(stringResource(R.string.uc_price_line, state.price), TikramType.titleMedium, color = colors.ink)
          }
        }
      }
      // The confirm button only shows while the callout is open and still awaiting confirmation.
      if (state.open && state.canConfirm && !state.confirmed) Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TonalButton(stringResource(R.string.uc_confirm_price), onConfirm)
      }
    }
    // As on the confirm screen, this is drawn outside the column.
    HomeIndicatorMock()
  }
}
