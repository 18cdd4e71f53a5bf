package om.tikram.app.feature.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.live.LiveTikramBackend
import om.tikram.app.data.session.SessionStore
import om.tikram.app.flow.FlowModel

/**
 * Open the update URL in an external app. Only an absolute http(s) URL is opened,
 * so a hostile or empty value can't launch arbitrary intents. A no-op when no URL
 * was supplied or the OS can't open it.
 */
fun openUpdate(context: Context, url: String?) {
    // A null URL becomes "", which fails the scheme check below and returns.
    val target = url?.trim().orEmpty()
    if (!target.startsWith("https://") && !target.startsWith("http://")) return
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, where
    // startActivity would otherwise throw.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
}

/**
 * The forced-update gate. Wraps the app: once the [ClientUpdateHolder] flags the
 * device, [UpdateRequiredScreen] replaces [content] (back blocked). Otherwise the
 * content is shown and, when a newer version is available, [UpdateNudge] floats
 * at the bottom while the app stays usable.
 */
@Composable
fun ClientVersionGate(
    model: FlowModel,
    session: SessionStore,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on model and session, so a change to either builds a fresh holder, rewires the backend
    // callbacks to it and reruns the version check.
    val gate = remember(model, session) {
        ClientUpdateHolder(600, session).also { holder ->
            // Feed the gate from the live backend's client-version headers and too-old errors.
            (model.backend as? LiveTikramBackend)?.let {
                it.onClientHeaders = holder::onHeaders
                it.onClientTooOld = holder::onTooOld
            }
            // A fake backend seeds the gate from its configured state.
            (model.backend as? FakeTikramBackend)?.let { fake ->
                when {
                    // A too-old flag wins over any configured versions; with neither set, the
                    // holder keeps its initial state.
                    fake.clientTooOld ->
                        holder.onTooOld(TikramApiException("client_too_old", 426, ""))
                    fake.clientMinVersion != null || fake.clientLatestVersion != null ->
                        holder.onHeaders(fake.clientMinVersion, fake.clientLatestVersion)
                }
            }
        }
    }
    // Check the version against the backend once per holder.
    LaunchedEffect(gate) { gate.check(model.backend) }

    if (gate.block) {
        // swallow back so a force-blocked device can't escape to auth.
        BackHandler {}
        UpdateRequiredScreen(
            message = gate.message.ifBlank { stringResource(R.string.update_body) },
            onUpdate = remember(context, gate) { { openUpdate(context, gate.updateUrl) } },
        )
    } else {
        Box(Modifier.fillMaxSize()) {
            // Content stays composed beneath the nudge, so the app remains usable until dismissed.
            content()
            if (gate.nudgeLatest != null) {
                UpdateNudge(
                    message = gate.message.ifBlank { stringResource(R.string.update_nudge_body) },
                    onUpdate = remember(context, gate) { { openUpdate(context, gate.updateUrl) } },
                    onLater = remember(gate) { { gate.dismiss() } },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}
