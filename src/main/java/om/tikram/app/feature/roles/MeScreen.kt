package om.tikram.app.feature.roles

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import om.tikram.app.design.TikramScreen

const val MeTwoPaneTag = "me-two-pane"

const val MeIdentityPaneTag = "me-identity-pane"

const val MeSettingsPaneTag = "me-settings-pane"

const val MeCentredColumnTag = "me-centred-column"

/**
 * The ME tab screen. Its content is laid out inside the shared [TikramScreen] frame.
 *
 * The AI-withdraw callbacks default to no-ops; [photo], [onPhoto] and [onHome] are optional.
 */
@Composable
fun MeScreen(
    state: MeUiState,
    onSwitch: () -> Unit,
    onRow: (MeRowKind) -> Unit,
    onBell: () -> Unit,
    onTab: (Int) -> Unit,
    onConfirmSignOut: () -> Unit,
    onCancelSignOut: () -> Unit,
    onConfirmAiWithdraw: () -> Unit = {},
    onCancelAiWithdraw: () -> Unit = {},
    photo: ImageBitmap? = null,
    onPhoto: (() -> Unit)? = null,
    onHome: (() -> Unit)? = null,
) =
    TikramScreen {
        // Arguments are positional and follow MeScreenContent's parameter order, not this
        // function's. Several are () -> Unit, so swapping two still compiles but wires the wrong
        // callback. The final this passes the TikramScreen receiver scope.
        MeScreenContent(
            state,
            onConfirmSignOut,
            onCancelSignOut,
            onConfirmAiWithdraw,
            onCancelAiWithdraw,
            onTab,
            onBell,
            photo,
            onPhoto,
            onHome,
            onSwitch,
            onRow,
            this,
        )
    }
