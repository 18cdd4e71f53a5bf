/*
 * Holds fixed composable lambdas for the pro screens, each built once as a property of a singleton
 * object and shared by every caller. Every lambda reads its text through stringResource when it is
 * composed, so the text follows the current configuration and locale. Most of them show one line
 * of text. The last two draw a technician card: a header with the crew icon, then a muted small
 * body padded 8 dp below it, one for loading and one for error.
 */
package om.tikram.app.feature.pro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.CardHeader
import om.tikram.app.design.EyebrowText
import om.tikram.app.design.IconName

/** Shared composable lambdas used by the pro screens. */
internal object `ComposableSingletons$ProScreensKt` {
    /**
     * The RowScope receiver means it can only be passed to content slots that lay their children
     * out in a row.
     */
    val `lambda$-1008324598`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rn_switch_cancel))
    }

    /**
     * Has no receiver, so it fits any slot typed as a plain composable with no arguments.
     */
    val `lambda$-1164409841`: @Composable () -> Unit = {
        Text(stringResource(R.string.pri_decline_title))
    }

    /**
     * Matches the next lambda except for which string resource it shows.
     */
    val `lambda$1663791986`: @Composable () -> Unit = {
        Text(stringResource(R.string.pri_decline_note))
    }

    val `lambda$-1233916993`: @Composable () -> Unit = {
        Text(stringResource(R.string.pri_decline_note_optional))
    }

    /**
     * Uses the app's EyebrowText style rather than plain Material Text.
     */
    val `lambda$-1013713449`: @Composable () -> Unit = {
        EyebrowText(stringResource(R.string.pra_priceT))
    }

    // Technician card while its data is loading.
    val `lambda$-1875537630`: @Composable ColumnScope.() -> Unit = {
        CardHeader(stringResource(R.string.pra_techT), icon = IconName.crew)
        BodyText(
            stringResource(R.string.mf_state_loading_title),
            Modifier.padding(top = 8.dp),
            muted = true,
            small = true,
        )
    }

    // Technician card when its data failed to load.
    val `lambda$1442673251`: @Composable ColumnScope.() -> Unit = {
        CardHeader(stringResource(R.string.pra_techT), icon = IconName.crew)
        BodyText(
            stringResource(R.string.mf_state_error_body),
            Modifier.padding(top = 8.dp),
            muted = true,
            small = true,
        )
    }
}
