package om.tikram.app.design

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable

/**
 * Routes the system back action to [onBack]. Only registered when an
 * `OnBackPressedDispatcherOwner` is present.
 */
@Composable
fun TopBarBackHandler(onBack: () -> Unit) {
    // BackHandler needs a dispatcher owner, so skipping it keeps previews without one from
    // failing.
    if (LocalOnBackPressedDispatcherOwner.current != null) {
        BackHandler(onBack = onBack)
    }
}
