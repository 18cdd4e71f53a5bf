/*
 * Holds four reusable composable lambdas, each showing one string resource through the design text
 * components. Their receivers differ: the ColumnScope ones go inside a Column, the RowScope one
 * fills a row such as a button body, and the receiverless one fills a plain slot.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType

/** Holds the [ComposableSingletonsHomeMembersScreen] lambdas. */
class ComposableSingletonsHomeMembersScreen {
  companion object {
    @JvmField
    var lambda1: @Composable ColumnScope.() -> Unit = @Composable { BodyText(stringResource(R.string.hh_home_members_empty), centered = true) }

    /**
     * Uses TikramText with labelLarge instead of BodyText, so this text gets the label style.
     */
    @JvmField
    var lambda2: @Composable RowScope.() -> Unit = @Composable { TikramText(text = stringResource(R.string.hh_keep), type = TikramType.labelLarge) }

    @JvmField
    var lambda3: @Composable () -> Unit = @Composable { BodyText(stringResource(R.string.hh_remove_body)) }

    /**
     * Has the same centered BodyText shape as lambda1, with a different string.
     */
    @JvmField
    var lambda4: @Composable ColumnScope.() -> Unit = @Composable { BodyText(stringResource(R.string.mf_state_loading_title), centered = true) }
  }
}
