/*
 * Renders a settings screen where the user picks one of three HomeHistoryUse values.
 * HomeHistoryScreen holds no state of its own: the current value and the saving flag come from the
 * caller. A tap only reports the tapped value through onSelect, so the highlight moves only once
 * the caller passes in a new use. Each option row is drawn by Choice, which compares its own value
 * with the current one.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.design.BodyText
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * Lets the user pick how the home history is used: ask, always or never.
 * Choices are disabled while [saving].
 */
@Composable
fun HomeHistoryScreen(use: HomeHistoryUse, saving: Boolean, onBack: () -> Unit, onSelect: (HomeHistoryUse) -> Unit) {
  TikramScreen {
    ScreenContent(
      topInset = statusBarInset(),
      horizontalPadding = 0.dp,
      bottomPadding = 0.dp,
      topBar = { TikramAppBar(title = stringResource(R.string.hh_me_title), onBack = onBack) },
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        BodyText(stringResource(R.string.hh_me_body), muted = true)
        TikramCard(elevation = 8.dp, pad = 8.dp) {
          // Rows appear in the fixed order Ask, Always, Never. A use value matching none of these
          // three leaves every row unhighlighted.
          Choice(HomeHistoryUse.Ask, R.string.hh_me_ask, use, saving, onSelect)
          Choice(HomeHistoryUse.Always, R.string.hh_me_always, use, saving, onSelect)
          Choice(HomeHistoryUse.Never, R.string.hh_me_never, use, saving, onSelect)
        }
      }
    }
  }
}

/**
 * Draws one option row. label is a string resource id resolved here, and the row is highlighted
 * when value equals selected.
 */
@Composable
private fun Choice(value: HomeHistoryUse, label: Int, selected: HomeHistoryUse, saving: Boolean, onSelect: (HomeHistoryUse) -> Unit) {
  val colors = LocalTikramColors.current
  val on = value == selected
  val labelText = stringResource(label)
  // clip comes before background so the highlight takes the rounded corners. Padding comes after
  // clickable, so the whole row is the tap target. While saving, taps are ignored. Tapping the row
  // that is already selected still calls onSelect with the same value.
  Row(
    Modifier.fillMaxWidth().heightIn(min = 56.dp)
      .clip(RoundedCornerShape(16.dp))
      .background(if (on) colors.primaryContainer else colors.card)
      .clickable(
        enabled = !saving,
        role = Role.Button,
        onClick = { onSelect(value) },
      )
      .padding(horizontal = 12.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) lets the label fill the spare width, which pushes the check mark to the row's
    // end.
    TikramText(
      labelText,
      type = TikramType.titleLarge,
      color = colors.ink,
      modifier = Modifier.weight(1f),
    )
    // Check mark marks the selected mode
    if (on) TikramIcon(IconName.check, colors.ink2, size = 22.dp)
  }
}
