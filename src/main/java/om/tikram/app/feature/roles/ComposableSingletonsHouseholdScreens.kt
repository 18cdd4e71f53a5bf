/*
 * Holds one shared composable lambda that draws nothing, for use as an empty slot.
 */
package om.tikram.app.feature.roles

import androidx.compose.runtime.Composable

/** Holds the [ComposableSingletonsHouseholdScreens] lambdas. */
class ComposableSingletonsHouseholdScreens {
  companion object {
    @JvmField
    var lambda1: @Composable () -> Unit = @Composable {}
  }
}
