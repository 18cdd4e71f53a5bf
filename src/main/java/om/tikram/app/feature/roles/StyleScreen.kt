package om.tikram.app.feature.roles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.statusBarInset

/**
 * Me > style: the household's usual style on the four sliders of the setup step. Staff and guests
 * see it [readOnly]; a failed load offers a retry while nothing has loaded.
 */
@Composable
fun StyleScreen(
    household: StylePreferences?,
    readOnly: Boolean,
    saving: Boolean,
    loadFailed: Boolean,
    onBack: () -> Unit,
    onSave: (StylePreferences) -> Unit,
    onRetry: () -> Unit,
) {
    // The edit starts from the household's style and starts again whenever a new one arrives.
    var edited by remember(household) { mutableStateOf(household) }
    val style = edited
    val enabled = !readOnly && !saving
    TikramScreen {
        ScreenContent(
            topInset = statusBarInset(),
            horizontalPadding = 16.dp,
            bottomPadding = 12.dp,
            topBar = { TikramAppBar(stringResource(R.string.rn_me_style), onBack = onBack) },
            gap = 4.dp,
            primaryAction = if (readOnly || style == null) null else {
                {
                    PrimaryButton(
                        stringResource(R.string.common_save),
                        { onSave(style) },
                        enabled = enabled && style != household,
                        loading = saving,
                    )
                }
            },
        ) {
            when {
                loadFailed -> StateBlock(StateKind.Error, stringResource(R.string.mf_state_error_title), onAction = onRetry)
                style == null -> StateBlock(StateKind.Loading, stringResource(R.string.mf_state_loading_title))
                else -> {
                    if (readOnly) ComposableSingletonsStyleScreen.lambda1(this)
                    StyleSliders(style, enabled) { edited = it }
                }
            }
        }
    }
}
