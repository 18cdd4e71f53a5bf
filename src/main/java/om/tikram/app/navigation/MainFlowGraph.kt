/*
 * Builds the app's main navigation graph as a Compose NavHost, mapping string route keys to
 * screens. Every screen gets the shared FlowModel plus whichever caller-supplied navigation
 * lambdas it needs (go, replace, back, up, follow, home, booked, root, and so on), so the graph
 * keeps no navigation state of its own. The only state passed through is payAddCardBounds, a
 * MutableState the caller shares with the pay screen. Several destinations are wrapped in
 * RightsWait, each keyed by its own route string. Role-specific destinations are appended at the
 * end through roleDestinations.
 */
package om.tikram.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import om.tikram.app.feature.onboarding.WelcomeScreen
import om.tikram.app.flow.BookedRoute
import om.tikram.app.flow.ChangeOrderRoute
import om.tikram.app.flow.ConcernRoute
import om.tikram.app.flow.DescribeRoute
import om.tikram.app.flow.DiagnosisRoute
import om.tikram.app.flow.DoneRoute
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.HomeCareRoute
import om.tikram.app.flow.HomeRoute
import om.tikram.app.flow.InviteRoute
import om.tikram.app.flow.JobsRoute
import om.tikram.app.flow.KashifRoute
import om.tikram.app.flow.LanguageRoute
import om.tikram.app.flow.MyHomeRoute
import om.tikram.app.flow.OfferDetailRoute
import om.tikram.app.flow.OffersRoute
import om.tikram.app.flow.PhotoRoute
import om.tikram.app.flow.ProAcceptRoute
import om.tikram.app.flow.ProAwardedRoute
import om.tikram.app.flow.ProInviteRoute
import om.tikram.app.flow.ProPayoutRoute
import om.tikram.app.flow.ProProfileRoute
import om.tikram.app.flow.ProblemPickerRoute
import om.tikram.app.flow.RateRoute
import om.tikram.app.flow.ReleasedRoute
import om.tikram.app.flow.RightsWait
import om.tikram.app.flow.SafetyRoute
import om.tikram.app.flow.SelfTestRoute
import om.tikram.app.flow.SplashRoute
import om.tikram.app.flow.TrackingRoute
import om.tikram.app.flow.UrgentCalloutRoute
import om.tikram.app.flow.UrgentCalloutWaitRoute
import om.tikram.app.flow.ArrivalRoute
import om.tikram.app.flow.WorkingRoute

// This file is part of the navigation graph of the main flow. It shows the
// NavHost that registers the onboarding, home, task, visit and pro routes,
// and the routes that wrap them in a role check.

@Composable
internal fun buildMainFlowGraph(
    nav: NavHostController,
    model: FlowModel,
    root: (String) -> Unit,
    language: String,
    onLanguage: (String) -> Unit,
    go: (String) -> Unit,
    back: () -> Unit,
    goFromOtp: (String) -> Unit,
    onboardingDone: () -> Unit,
    consentDone: () -> Unit,
    askBack: () -> Unit,
    replace: (String) -> Unit,
    home: () -> Unit,
    booked: () -> Unit,
    follow: (String) -> Unit,
    up: () -> Unit,
    roleNav: RoleNav,
    payAddCardBounds: MutableState<Rect?>,
) {
    // The start destination must equal a route registered below; it is what a fresh back stack
    // opens on.
    NavHost(nav, "ob-01-splash") {
            // ── ONBOARDING + KASHIF-HOME ──
            composable("ob-01-splash") { SplashRoute(model, root) }
            composable("ob-02-language") { LanguageRoute(language, onLanguage, go) }
            // WelcomeScreen takes a page index (0, 1 or 2), a next action, an action that jumps
            // straight to ob-04-role, and a back handler built by onboardingBack from nav and
            // back.
            composable("ob-03a-welcome-1") { WelcomeScreen(0, { go("ob-03b-welcome-2") }, { go("ob-04-role") }, onboardingBack(nav, back)) }
            composable("ob-03b-welcome-2") { WelcomeScreen(1, { go("ob-03c-welcome-3") }, { go("ob-04-role") }, onboardingBack(nav, back)) }
            // On the last welcome page both actions lead to ob-04-role, so next and the jump
            // behave the same.
            composable("ob-03c-welcome-3") { WelcomeScreen(2, { go("ob-04-role") }, { go("ob-04-role") }, onboardingBack(nav, back)) }
            // The onboarding helpers receive the NavBackStackEntry (it) together with nav and
            // back, so each can read its own entry as well as navigate.
            composable("ob-04-role") { roleRoute(model, go, nav, back, it) }
            composable("ob-05-phone") { phoneRoute(model, go, nav, back, it) }
            // The three OTP destinations navigate with goFromOtp instead of go, so what follows a
            // code check is decided by the caller.
            composable("ob-06-otp") { otpRoute(model, goFromOtp, nav, back, it) }
            composable("ob-06b-otp-wrong") { otpRouteSecond(model, goFromOtp, nav, back, it) }
            composable("ob-06c-otp-locked") { otpRouteThird(model, goFromOtp, nav, back, it) }
            // The PIN step gets both go and root, so it can either push the next step or hand a
            // route to root.
            composable("ob-07-pin") { pinRoute(model, go, root, nav, back, it) }
            composable("ob-07b-pin-reset") {
                pinResetRoute(model, back, root, go, it)
            }
            composable("ob-09-name") { nameRoute(model, go, nav, back, it) }
            // Registration order does not set the flow order; the routes each screen passes to go
            // do, so ob-14-licence may sit between other steps here.
            composable("ob-14-licence") {
                licenceRoute(model, nav, back, go, it)
            }
            composable("ob-09b-style") { setupStyleRoute(model, go, nav, back, it) }
            composable("ob-09b-who-listed") { whoListedRoute(model, go, nav, back, it) }
            composable("ob-10-home") {
                homeSetupRoute(model, go, nav, back, it)
            }
            composable("ob-12-notifications") {
                // Notifications is the step handed onboardingDone; the caller's callback runs
                // whatever follows onboarding.
                notificationsRoute(model, go, onboardingDone, nav, back, it)
            }
            composable("ob-13-ai-consent") {
                aiConsentRoute(model, go, consentDone, nav, back, it)
            }
            // AiDeclinedScreen gets the same consentDone as the consent step, and also this
            // composable's content scope.
            composable("ob-13b-ai-declined") { AiDeclinedScreen(model, consentDone, root, nav, back, this, it) }
            composable("hm-home") { HomeRoute(model, go, root) }
            composable("hm-care") { HomeCareRoute(model, back, go) }

            // ── ASK_KASHIF ──
            composable("ak-describe") { DescribeRoute(model, askBack, replace, go) }
            composable("ak-problem") { ProblemPickerRoute(model, back, go, root) }
            composable("ak-safety") { SafetyRoute(model, back, replace, home) }
            composable("ak-urgent-callout") { UrgentCalloutRoute(model, back, replace) }
            composable("ak-urgent-wait") { UrgentCalloutWaitRoute(model, back) }
            // One-shot effect on entry; it moves on through replace().
            composable("ak-understand") {
                // Keyed on Unit, the effect runs once while this entry stays in composition and
                // does not rerun on recomposition; the destination draws nothing.
                LaunchedEffect(Unit) { replaceWithDescribe(replace) }
            }
            composable("ak-selftest") { SelfTestRoute(model, askBack, replace) }
            composable("ak-photo") { PhotoRoute(model, askBack, replace) }
            composable("ak-diagnosis") {
                // The key passed to RightsWait matches the route string, so renaming a route means
                // updating both.
                RightsWait(model, "ak-diagnosis") { DiagnosisRoute(model, askBack, go, replace) }
            }
            composable("ak-kashif") { RightsWait(model, "ak-kashif") { KashifRoute(model, back, go, replace) } }

            // ── MATCH_TASKER ──
            composable("mt-invite") { RightsWait(model, "mt-invite") { InviteRoute(model, back, replace) } }
            composable("mt-offers") { RightsWait(model, "mt-offers") { OffersRoute(model, back, go) } }
            composable("mt-offer-detail") { RightsWait(model, "mt-offer-detail") { OfferDetailRoute(model, back, go) } }
            // ProReviewsScreen gets nav and the content scope directly instead of working only
            // through callbacks.
            composable("mt-reviews") { ProReviewsScreen(model, back, go, nav, this, it) }
            composable("mt-pro-profile") { ProProfileRoute(model, back, go) }
            composable("mt-concern") { ConcernRoute(model, back) }
            composable("pay-accept") {
                RightsWait(model, "pay-accept") {
                    // payAddCardBounds reaches only PayScreen, which shares the same
                    // MutableState<Rect?> with the caller.
                    PayScreen(model, back, booked, go, nav, replace, payAddCardBounds)
                }
            }

            // ── TASK_TRACKING ──
            composable("jb-booked") { BookedRoute(model, home, follow, go) }
            // The tracking screens use up rather than back for upward navigation, plus follow for
            // moving along the job.
            composable("jb-tracking") { TrackingRoute(model, up, follow, go) }
            composable("jb-arrival") { ArrivalRoute(model, up, follow, go) }
            composable("jb-tracking-working") { WorkingRoute(model, up, go, follow) }
            composable("jb-change-order") { RightsWait(model, "jb-change-order") { ChangeOrderRoute(model, up, follow, go) } }
            // Only ChangeOrderRoute and DoneRoute are wrapped in RightsWait among the tracking
            // routes.
            composable("jb-done") { RightsWait(model, "jb-done") { DoneRoute(model, home, go, follow) } }
            composable("jb-rate") { RateRoute(model, up, home, go) }
            composable("jb-released") { ReleasedRoute(model, up, go) }

            // ── JOBS ──
            composable("rn-jobs") { JobsRoute(model, go, root) }

            // ── MY HOME ──
            composable("by-home") { MyHomeRoute(model, go, root, roleNav) }

            // ── PRO ──
            composable("pr-invite") { ProInviteRoute(model, go, replace) }
            // The pro routes move on mainly with replace; of them, only ProAcceptRoute also gets
            // back.
            composable("pr-accept") { ProAcceptRoute(model, back, replace, go) }
            composable("pr-awarded") { ProAwardedRoute(model, replace) }
            composable("pr-payout") { ProPayoutRoute(model, replace) }

            // Role-specific destinations, registered after the routes above.
            roleDestinations(model) { roleNav }
    }
}
