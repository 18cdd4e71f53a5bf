/*
 * Holds one shared composable lambda that draws a teal pill, 30.dp tall, with a clock icon and a
 * localized label.
 */
package om.tikram.app.feature.roles

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.IconName
import om.tikram.app.design.Pill
import om.tikram.app.design.PillKind

/** Holds the [ComposableSingletonsLeadsScreen] lambdas. */
class ComposableSingletonsLeadsScreen {
  companion object {
    /**
     * As a JvmField var, this is a static field that callers can read or replace.
     */
    @JvmField
    var lambda1: @Composable () -> Unit = @Composable { Pill(text = stringResource(R.string.rl_waiting), kind = PillKind.Teal, icon = IconName.clock, height = 30.dp) }
  }
}
