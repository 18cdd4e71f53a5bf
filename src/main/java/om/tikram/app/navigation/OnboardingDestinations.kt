/*
 * Adapts each onboarding step of a Compose navigation graph to its screen composable, with
 * FlowModel as the state shared by every screen. Most wrappers forward the model and the go
 * callback, and give the screen onboardingBack(nav, back) as its back action. A few wrappers
 * branch instead. PIN reset picks either the AI consent route or the model's home route. Name
 * rewinds the PIN step before popping. Licence either goes back or continues to notifications,
 * depending on licenceReturnToOffer.
 */
package om.tikram.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import om.tikram.app.flow.AiConsentRoute
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.HomeSetupRoute
import om.tikram.app.flow.LicenceRoute
import om.tikram.app.flow.NameRoute
import om.tikram.app.flow.NotificationsRoute
import om.tikram.app.flow.OtpRoute
import om.tikram.app.flow.PhoneRoute
import om.tikram.app.flow.PinResetRoute
import om.tikram.app.flow.PinRoute
import om.tikram.app.flow.RoleRoute
import om.tikram.app.flow.SetupStyleRoute
import om.tikram.app.flow.WhoListedRoute
import om.tikram.app.flow.aiConsentNeeded
import om.tikram.app.flow.retreatPinToChoose

// One named wrapper per onboarding route, each passing its screen the back action.
@Composable
internal fun AnimatedContentScope.roleRoute(
    model: FlowModel,
    go: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = RoleRoute(model, go, back = onboardingBack(nav, back))

@Composable
internal fun AnimatedContentScope.phoneRoute(
    model: FlowModel,
    go: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = PhoneRoute(model, go, back = onboardingBack(nav, back))

/**
 * OtpRoute gets goFromOtp rather than a general go. otpRouteSecond and otpRouteThird below have
 * exactly this body, so any change to OTP wiring has to be made in all three.
 */
@Composable
internal fun AnimatedContentScope.otpRoute(
    model: FlowModel,
    goFromOtp: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = OtpRoute(model, goFromOtp, back = onboardingBack(nav, back))

@Composable
internal fun AnimatedContentScope.otpRouteSecond(
    model: FlowModel,
    goFromOtp: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = OtpRoute(model, goFromOtp, back = onboardingBack(nav, back))

@Composable
internal fun AnimatedContentScope.otpRouteThird(
    model: FlowModel,
    goFromOtp: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = OtpRoute(model, goFromOtp, back = onboardingBack(nav, back))

/**
 * PinRoute alone is handed root as well as go, so it has both callbacks available to it.
 */
@Composable
internal fun AnimatedContentScope.pinRoute(
    model: FlowModel,
    go: (String) -> Unit,
    root: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = PinRoute(model, go, root, back = onboardingBack(nav, back))

/**
 * Passes back straight through rather than via onboardingBack, so PinResetRoute receives the raw
 * back callback.
 */
@Composable
internal fun AnimatedContentScope.pinResetRoute(
    model: FlowModel,
    back: () -> Unit,
    root: (String) -> Unit,
    go: (String) -> Unit,
    e: NavBackStackEntry,
) = PinResetRoute(
    model,
    back,
    onUnlocked = {
        if (model.aiConsentNeeded()) {
            // While the model still needs AI consent, the consent route is set through root and
            // model.resume is not called on this path.
            root("ob-13-ai-consent")
        } else {
            // root with the home route runs before model.resume(go), so whatever resume hands to
            // go comes after the home route has been set.
            root(model.homeRoute())
            model.resume(go)
        }
    },
)

/**
 * Builds its own back lambda instead of using onboardingBack, because the PIN choice must be
 * reopened even when there is nothing to pop.
 */
@Composable
internal fun AnimatedContentScope.nameRoute(
    model: FlowModel,
    go: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = NameRoute(
    model,
    go,
    back =
        // Back first reopens the PIN choice; the guard skips the pop when Name
        // is the root (nothing underneath to pop).
        {
            model.retreatPinToChoose()
            if (nav.previousBackStackEntry != null) back()
        },
)

/**
 * Parameters run model, nav, back, go here, unlike the go-first wrappers, so positional callers
 * must follow this order. The elvis fallback gives LicenceRoute a no-op back when onboardingBack
 * yields null. The continue path calls the raw back, not the onboardingBack result.
 */
@Composable
internal fun AnimatedContentScope.licenceRoute(
    model: FlowModel,
    nav: NavHostController,
    back: () -> Unit,
    go: (String) -> Unit,
    e: NavBackStackEntry,
) = LicenceRoute(
    model,
    back = onboardingBack(nav, back) ?: {},
    onContinue = {
        // Returns to the offer that asked for the licence; otherwise moves on
        // to the notifications step.
        if (model.licenceReturnToOffer) back() else go("ob-12-notifications")
    },
)

@Composable
internal fun AnimatedContentScope.setupStyleRoute(
    model: FlowModel,
    go: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = SetupStyleRoute(model, go, back = onboardingBack(nav, back))

@Composable
internal fun AnimatedContentScope.whoListedRoute(
    model: FlowModel,
    go: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = WhoListedRoute(model, go, back = onboardingBack(nav, back))

@Composable
internal fun AnimatedContentScope.homeSetupRoute(
    model: FlowModel,
    go: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = HomeSetupRoute(model, go, back = onboardingBack(nav, back))

/**
 * onboardingDone is handed to the screen as onProComplete, so that completion path ends onboarding
 * through the caller's callback.
 */
@Composable
internal fun AnimatedContentScope.notificationsRoute(
    model: FlowModel,
    go: (String) -> Unit,
    onboardingDone: () -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = NotificationsRoute(
    model,
    go,
    onProComplete = onboardingDone,
    back = onboardingBack(nav, back),
)

/**
 * consentDone becomes the screen's done callback, while back still goes through onboardingBack
 * like the other steps.
 */
@Composable
internal fun AnimatedContentScope.aiConsentRoute(
    model: FlowModel,
    go: (String) -> Unit,
    consentDone: () -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    e: NavBackStackEntry,
) = AiConsentRoute(
    model,
    go,
    done = consentDone,
    back = onboardingBack(nav, back),
)
