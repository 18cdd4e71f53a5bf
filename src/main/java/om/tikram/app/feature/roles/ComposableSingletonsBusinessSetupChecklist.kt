/*
 * Keeps one shared composable lambda in a companion object. It draws an empty Box padded 4.dp on
 * each side around a 4.dp square, so it takes 12.dp of layout.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Holds the [ComposableSingletonsBusinessSetupChecklist] lambdas. */
class ComposableSingletonsBusinessSetupChecklist {
  companion object {
    /**
     * As a JvmField var, lambda1 is a static field that callers read directly and may replace.
     */
    @JvmField
    var lambda1: @Composable () -> Unit = @Composable { Box(Modifier.padding(4.dp).size(4.dp)) }
  }
}
