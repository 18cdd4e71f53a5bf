/*
 * Holds one shared column-scoped composable lambda that renders a muted body text from a string
 * resource inside a Column.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BodyText

/** Holds the [ComposableSingletonsStyleScreen] lambdas. */
class ComposableSingletonsStyleScreen {
  companion object {
    @JvmField
    var lambda1: @Composable ColumnScope.() -> Unit = @Composable { BodyText(stringResource(R.string.st_readonly), muted = true) }
  }
}
