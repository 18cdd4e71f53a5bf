package om.tikram.app.feature.places

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind

/**
 * Wires the "detect my pin" button: a remembered launcher asks for location
 * permission on demand, then [locatePin] samples the phone coordinates and
 * [onPin] forwards them to the caller.
 */
@Composable
fun rememberPinLocator(onPin: (PhonePin) -> Unit): PinLocator {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf(PinLookup.Idle) }
    var job by remember { mutableStateOf<Job?>(null) }
    // Updated state so the remembered callbacks below always read the latest
    // onPin without being recreated.
    val deliverState = rememberUpdatedState(onPin)

    val find = remember(scope, context, deliverState) {
        {
            // Cancels any running lookup, so repeated taps leave only the newest job able to set
            // state or deliver a pin.
            job?.cancel()
            state = PinLookup.Locating
            job = scope.launch {
                val pin = locatePin(AndroidPhonePinSource(context.applicationContext))
                if (pin == null) {
                    state = PinLookup.NotFound
                } else {
                    state = PinLookup.Idle
                    // State returns to Idle before delivery, so the banner clears as the latest
                    // onPin receives the pin.
                    deliverState.value(pin)
                }
            }
        }
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) find() else state = PinLookup.Denied }
    val locate = {
        if (hasLocationPermission(context)) {
            find()
        } else {
            // Without permission, the lookup starts only from the launcher result.
            launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    // Resets to Idle even with no job running, which also clears a Denied or NotFound banner.
    val cancel = {
        job?.cancel()
        state = PinLookup.Idle
    }
    return PinLocator(state = state, locate = locate, reset = cancel)
}

/** The calm status line under the button; nothing while idle or resolved. */
@Composable
fun PinLookupBanner(state: PinLookup, modifier: Modifier = Modifier.padding(top = 8.dp)) {
    val text = when (state) {
        PinLookup.Locating -> stringResource(R.string.ob10_pin_finding)
        PinLookup.Denied -> stringResource(R.string.map_denied)
        PinLookup.NotFound -> stringResource(R.string.map_not_found)
        // Idle returns early, so no banner is drawn.
        PinLookup.Idle -> return
    }
    Banner(text, BannerKind.Info, modifier)
}
