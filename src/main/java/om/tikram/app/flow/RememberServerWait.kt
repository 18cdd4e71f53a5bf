package om.tikram.app.flow

import androidx.compose.runtime.Composable
import om.tikram.app.data.net.WaitResume
import om.tikram.app.feature.ask.ServerWait

/** How long the app has been waiting on the server for the customer, from the shared wait. */
@Composable
internal fun rememberServerWait(): ServerWait = when (WaitResume.shared.phase) {
    WaitResume.Phase.Idle -> ServerWait.None
    WaitResume.Phase.Waiting -> ServerWait.Waiting
    WaitResume.Phase.Background -> ServerWait.Background
}
