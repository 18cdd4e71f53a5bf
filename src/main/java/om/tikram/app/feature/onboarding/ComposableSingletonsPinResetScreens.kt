package om.tikram.app.feature.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BodyText

/**
 * Because this lambda is a val on an object, every caller shares a single instance instead of
 * building one per use.
 */
internal object ComposableSingletonsPinResetScreens {
    /** Card body explaining why the PIN reset is needed. */
    val pinResetIntroWhy: @Composable ColumnScope.() -> Unit = {
        BodyText(stringResource(R.string.pinreset_intro_why))
    }
}
