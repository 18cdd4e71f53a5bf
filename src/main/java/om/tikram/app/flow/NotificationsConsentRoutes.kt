package om.tikram.app.flow

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import om.tikram.app.feature.onboarding.AiConsentScreen
import om.tikram.app.feature.onboarding.AiConsentUiState
import om.tikram.app.feature.onboarding.ConsentGate
import om.tikram.app.feature.onboarding.NotificationsScreen
import om.tikram.app.feature.onboarding.NotificationsStep
import om.tikram.app.feature.onboarding.notificationsStep
import om.tikram.app.feature.onboarding.onboardingNeedsAiConsent
import om.tikram.app.feature.onboarding.notificationsUiState
import om.tikram.app.notify.LiveUpdates
import om.tikram.app.notify.PermissionAsk

// Notifications step of onboarding. Skips itself when there is nothing to ask.
@Composable
fun NotificationsRoute(
    model: FlowModel,
    go: (String) -> Unit,
    onProComplete: () -> Unit,
    back: (() -> Unit)?,
) {
    val context = LocalContext.current
    val app = context.applicationContext
    // Computed once per entry into this route and not read again, so a grant made in system
    // settings does not change the step while the route stays on screen.
    val step = remember {
        notificationsStep(
            sdk = Build.VERSION.SDK_INT,
            granted = PermissionAsk.granted(app),
            enabled =
                NotificationManagerCompat.from(app).areNotificationsEnabled(),
        )
    }
    // model.role is read when next runs, not when it is remembered.
    val next = remember(model, go, onProComplete) {
        {
            if (onboardingNeedsAiConsent(model.role)) go("ob-13-ai-consent")
            else onProComplete()
        }
    }

    // Nothing to ask: move straight on.
    if (step == NotificationsStep.Skip) {
        // Runs once per entry. The return keeps the launcher below from being registered for a
        // step that never asks.
        LaunchedEffect(Unit) { next() }
        return
    }

    // Only registered once the ask is real.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Whatever the answer, start live updates and move on.
        LiveUpdates.start(app, "notifications answered at sign-up")
        next()
    }

    val state = notificationsUiState(step, model.role)
    val onPrimary = remember(app, launcher, next) {
        {
            when (step) {
                NotificationsStep.Ask -> {
                    // Recorded before the dialog opens.
                    PermissionAsk.markAsked(app)
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // The dialog will not open again; hand the user the switch
                // and move on rather than showing the same screen again.
                NotificationsStep.Blocked -> {
                    PermissionAsk.openSettings(app)
                    // Moves on without waiting for the user to come back from settings.
                    next()
                }
                else -> next()
            }
        }
    }
    NotificationsScreen(
        state = state,
        onPrimary = onPrimary,
        onSkip = next,
        onBack = back,
    )
}

@Composable
fun AiConsentRoute(
    model: FlowModel,
    go: (String) -> Unit,
    done: () -> Unit,
    back: (() -> Unit)?,
) {
    // Read once per entry, so later changes in the model do not bring the question back or hide
    // it.
    val gate = remember { model.consentRouteGate() }

    // Nothing to ask: move straight on.
    if (gate != ConsentGate.Ask) {
        LaunchedEffect(Unit) { done() }
        return
    }

    // Whether the legal text is expanded; local state, not a destination.
    var learnMore by remember { mutableStateOf(false) }
    val state = AiConsentUiState(
        learnMoreOpen = learnMore,
        saving = model.aiConsentSaving,
        failed = model.aiConsentFailed,
    )

    val onGrant = remember(model, done) { { model.grantAiConsent(done) } }
    val onDecline = remember(go) { { go("ob-13b-ai-declined") } }
    val onLearnMore = remember { { learnMore = true } }
    val onLearnLess = remember { { learnMore = false } }

    // Backing out abandons the refused send first.
    val onBack = back?.let {
        remember(model, it) {
            {
                model.abandonRefusedSend()
                it()
            }
        }
    }

    AiConsentScreen(
        state = state,
        onGrant = onGrant,
        onDecline = onDecline,
        onLearnMore = onLearnMore,
        onLearnLess = onLearnLess,
        onBack = onBack,
    )

    // Back inside the legal text returns to the summary.
    BackHandler(enabled = learnMore) { learnMore = false }
}
