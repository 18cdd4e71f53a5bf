package om.tikram.app.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BodyText

// Composable lambdas used by MyHomeScreen.kt.

/** Renders nothing for a place. */
internal val emptyPlaceContent: @Composable (place: MyHomePlace, modifier: Modifier) -> Unit = { _, _ ->
}

/** Card body shown when the location is unknown. */
internal val whereUnknownContent: @Composable (ColumnScope.() -> Unit) = {
    BodyText(
        text = stringResource(id = R.string.jbb_where_unknown),
        muted = true,
    )
}
