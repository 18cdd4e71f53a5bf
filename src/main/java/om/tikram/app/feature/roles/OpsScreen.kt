/*
 * Renders two screens for a role: a placeholder for a role without an operations console, and the
 * console itself. Both screens draw only from the parameters they receive and report taps back
 * through callbacks. OpsConsoleScreen chooses one body in priority order (failure, loading, empty
 * or the item list) and gives each item to OpsItemCard. OpsItemCard sends either the item id to
 * onShowNumber or the phone string to onCall. The only state created here is the placeholder's
 * scroll state; everything else changes when the caller recomposes with a new OpsConsoleUiState.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.Pill
import om.tikram.app.design.PillKind
import om.tikram.app.design.SegmentedTabs
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.GhostButton
import om.tikram.app.design.FitOrScrollColumn
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.StickyActions
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * Placeholder screen for roles without an operations console: an explanation plus the
 * switch-role and "me" actions.
 */
@Composable
fun OpsScreen(onSwitch: () -> Unit, onMe: () -> Unit) {
  val colors = LocalTikramColors.current
  TikramScreen {
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The scroll state is created outside FitOrScrollColumn so that the same remembered instance
      // can also be read by StickyActions below.
      val scroll = rememberScrollState()
      // The body fits or scrolls; the two actions stay pinned below it.
      FitOrScrollColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        innerPadding = PaddingValues(start = 24.dp, top = 32.dp, end = 24.dp),
        scrollState = scroll,
      ) {
        // This spacer and the one at the end of the body share any leftover height equally, so the
        // icon and text sit centred in the space above the actions.
        Spacer(Modifier.weight(1f))

        // The 88dp tile with 28dp corners holds a 44dp glyph, half the tile's width.
        Box(
          modifier =
            Modifier.size(88.dp)
              .background(colors.primaryContainer, RoundedCornerShape(28.dp)),
          contentAlignment = Alignment.Center,
        ) {
          RoleIcon(RoleGlyph.monitor, colors.onPrimaryContainer, 44.dp)
        }
        Spacer(Modifier.height(20.dp))
        TikramText(
          stringResource(R.string.ops_none_title),
          type = TikramType.headlineSmall,
          color = colors.ink,
          textAlign = TextAlign.Center,
          fontWeight = FontWeight.Bold,
        )
        TikramText(
          stringResource(R.string.ops_none_body),
          type = TikramType.bodyLarge,
          color = colors.ink2,
          textAlign = TextAlign.Center,
          modifier = Modifier.padding(top = 10.dp),
        )

        Spacer(Modifier.weight(1f))
      }
      // Pinned actions; canScroll tells them whether the body above can still scroll forward.
      StickyActions(
        canScroll = { scroll.canScrollForward },
        spacing = 6.dp,
        outerPadding = 24.dp,
      ) {
        // The primary button fills the width, while the ghost "me" button keeps its own default
        // width.
        PrimaryButton(
          stringResource(R.string.rn_switch_role),
          onSwitch,
          modifier = Modifier.fillMaxWidth(),
        )
        GhostButton(stringResource(R.string.mf_nav_me), onMe)
      }
    }
    HomeIndicatorMock()
  }
}

/**
 * Operations console: a role header with the tab strip, the worklist (or its failed, loading or
 * empty state) and a footer with the switch-role and "me" actions.
 */
@Composable
fun OpsConsoleScreen(
  state: OpsConsoleUiState,
  onTab: (Int) -> Unit,
  onRetry: () -> Unit,
  onShowNumber: (dispatchId: String) -> Unit,
  onCall: (phone: String) -> Unit,
  onSwitch: () -> Unit,
  onMe: () -> Unit,
) {
  val colors = LocalTikramColors.current
  TikramScreen {
    // Header: the app title and the user's role, then the tab strip; a single tab shows as a
    // section title instead.
    ScreenContent(
      topPadding = statusBarInset(),
      spacing = 12.dp,
      header = {
        TikramAppBar(title = stringResource(R.string.ops_title), role = state.role)
        when {
          // With two or more labels the strip is shown. The selected index and onTab pass straight
          // through, so the highlight moves only when the caller supplies a new state.selected.
          state.tabs.size > 1 ->
            SegmentedTabs(
              labels = state.tabs,
              selected = state.selected,
              onSelect = onTab,
              modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            )
          // A single label is shown as a plain title. With an empty tab list neither branch
          // matches, and the header holds only the app bar.
          state.tabs.size == 1 ->
            SectionTitle(
              text = state.tabs[0],
              modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            )
        }
      },
      // Footer: switching roles and the "me" hub stay one tap away.
      footer = {
        TonalButton(
          text = stringResource(R.string.rn_switch_role),
          onClick = onSwitch,
          modifier = Modifier.fillMaxWidth(),
        )
        GhostButton(stringResource(R.string.mf_nav_me), onMe)
      },
    ) {
      // The branch order decides the result. If failed and loading are both true, the failure
      // message wins. The empty text appears only when neither flag is set.
      when {
        state.failed -> {
          // Failure message with a retry action.
          BodyText(stringResource(R.string.ops_failed), muted = true)
          GhostButton(stringResource(R.string.mf_retry), onRetry)
        }
        state.loading ->
          BodyText(stringResource(R.string.ops_loading), muted = true)
        // For example, failed=false, loading=false and no items shows the empty text, while one
        // item falls through to a single card.
        state.items.isEmpty() ->
          BodyText(stringResource(R.string.ops_empty), muted = true)
        else ->
          state.items.forEach { item ->
            OpsItemCard(item = item, onShowNumber = onShowNumber, onCall = onCall)
          }
      }
    }
    HomeIndicatorMock()
  }
}

/**
 * One worklist card. Urgent items get the honey tint and honey pills; the contact block shows a
 * call action for a phone, the note if there is one, or else the show-number action.
 */
@Composable
private fun OpsItemCard(
  item: OpsItemUi,
  onShowNumber: (String) -> Unit,
  onCall: (String) -> Unit,
) {
  val colors = LocalTikramColors.current
  // A non-urgent item passes null, leaving the container colour to TikramCard's own default.
  TikramCard(
    containerColor = if (item.urgent) colors.honey else null,
    cornerRadius = 16.dp,
    spacing = 14.dp,
  ) {
    TikramText(
      item.title,
      type = TikramType.titleMedium,
      color = colors.ink,
      fontWeight = FontWeight.Bold,
    )
    // Each detail line is shown as muted body text, 4dp below the line before it.
    item.lines.forEach { line ->
      BodyText(line, modifier = Modifier.padding(top = 4.dp), muted = true)
    }
    // When there are no pills the Row is skipped entirely, so no empty 8dp gap appears.
    if (item.pills.isNotEmpty()) {
      Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Every pill on a card takes its kind from the item's urgency, never from the pill itself.
        item.pills.forEach { pill ->
          Pill(
            text = pill,
            kind = if (item.urgent) PillKind.Honey else PillKind.Neutral,
          )
        }
      }
    }
    // The local copies let the null checks below smart-cast, and the click lambdas capture these
    // already-checked values.
    val contact = item.contact
    if (contact != null) {
      val phone = contact.phone
      val note = contact.note
      // A phone takes precedence over a note. The show-number button appears only when both are
      // null. For example, phone set and note set shows only the phone and the call button.
      when {
        phone != null -> {
          TikramText(
            phone,
            type = TikramType.titleMedium,
            color = colors.ink,
            modifier = Modifier.padding(top = 10.dp),
          )
          // The phone is formatted into the call label, and the same string is passed to onCall.
          TonalButton(
            text = stringResource(R.string.ops_call, phone),
            onClick = { onCall(phone) },
            modifier = Modifier.padding(top = 8.dp),
            leadingIcon = IconName.phone,
          )
        }
        note != null -> {
          BodyText(note, modifier = Modifier.padding(top = 10.dp), muted = true)
        }
        else -> {
          // While contact.busy is true the button still shows, but a click does nothing. The
          // callback receives the item id rather than a phone, so the number appears only once a
          // later state carries contact.phone.
          TonalButton(
            text = stringResource(R.string.ops_show_number),
            onClick = { if (!contact.busy) onShowNumber(item.id) },
            modifier = Modifier.padding(top = 10.dp),
            supportingText = stringResource(R.string.ops_number_logged),
          )
        }
      }
    }
  }
}
