/*
 * Turns a string screen id into one main-flow screen filled with fixture state from MainFlowSample
 * or JobsSample, so each screen and its variants can be drawn without live data. The route ids
 * from MainFlow.routes and the extra variant ids below are gathered in sids. frame then matches an
 * id to a screen call, building that screen's state from a fixture factory and filling each
 * callback slot with an empty lambda. The only state shared across branches is the remembered
 * `none` lambda.
 */
package om.tikram.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import om.tikram.app.design.NavTab
import om.tikram.app.design.ProNavTab
import om.tikram.app.feature.ask.DescribeScreen
import om.tikram.app.feature.ask.DiagnosisScreen
import om.tikram.app.feature.ask.KashifScreen
import om.tikram.app.feature.ask.PhotoScreen
import om.tikram.app.feature.ask.SafetyScreen
import om.tikram.app.feature.ask.SelfTestScreen
import om.tikram.app.feature.ask.UnderstandScreen
import om.tikram.app.feature.home.HomeScreen
import om.tikram.app.feature.job.ArrivalScreen
import om.tikram.app.feature.job.BookedScreen
import om.tikram.app.feature.job.ChangeOrderScreen
import om.tikram.app.feature.job.DoneScreen
import om.tikram.app.feature.job.JobsScreen
import om.tikram.app.feature.job.RateScreen
import om.tikram.app.feature.job.ReleasedScreen
import om.tikram.app.feature.job.TrackingScreen
import om.tikram.app.feature.job.WorkingScreen
import om.tikram.app.feature.match.InviteScreen
import om.tikram.app.feature.match.OfferDetailScreen
import om.tikram.app.feature.match.OffersScreen
import om.tikram.app.feature.onboarding.AiConsentScreen
import om.tikram.app.feature.onboarding.AiDeclinedScreen
import om.tikram.app.feature.onboarding.HomeSetupScreen
import om.tikram.app.feature.onboarding.LanguagePickerScreen
import om.tikram.app.feature.onboarding.NameScreen
import om.tikram.app.feature.onboarding.NotificationsScreen
import om.tikram.app.feature.onboarding.OtpScreen
import om.tikram.app.feature.onboarding.PhoneScreen
import om.tikram.app.feature.onboarding.PinScreen
import om.tikram.app.feature.onboarding.RoleScreen
import om.tikram.app.feature.onboarding.SplashScreen
import om.tikram.app.feature.onboarding.WelcomeScreen
import om.tikram.app.feature.pay.PayScreen
import om.tikram.app.feature.pro.ProAcceptScreen
import om.tikram.app.feature.pro.ProAwardedScreen
import om.tikram.app.feature.pro.ProInviteScreen
import om.tikram.app.feature.pro.ProPayoutScreen
import om.tikram.app.fixtures.JobsSample
import om.tikram.app.fixtures.MainFlowSample

/**
 * Renders a single screen of the main flow, filled with sample data, for a given screen id.
 * All callbacks are no-ops.
 */
object MainFlowFrames {

    /**
     * Each constant names a variant of a base screen that differs only in the fixture state passed
     * in. Each constant is used both in sids and as a branch label in frame, so renaming it
     * through the constant updates both places together.
     */
    const val JOBS_EMPTY = "rn-jobs-empty"
    const val WORKING_CHANGE_ORDER = "jb-tracking-working-co"
    const val ARRIVAL_NOT_HIM = "jb-arrival-not-him"
    const val AI_CONSENT_MORE = "ob-13-ai-consent-more"
    const val HOME_YOUR_HOME = "hm-home-your-home"
    const val HOME_REQUESTS = "hm-home-requests"
    const val BOOKED_NO_PIN = "jb-booked-no-pin"
    const val BOOKED_HOME_UNKNOWN = "jb-booked-home-unknown"

    /**
     * The route ids come first, followed by the eight variant ids in declaration order. For
     * example, if routes holds N ids, the variants sit at indices N to N+7.
     */
    val sids: List<String> = MainFlow.routes + listOf(
        JOBS_EMPTY, WORKING_CHANGE_ORDER, ARRIVAL_NOT_HIM, AI_CONSENT_MORE,
        HOME_YOUR_HOME, HOME_REQUESTS, BOOKED_NO_PIN, BOOKED_HOME_UNKNOWN,
    )

    /**
     * language is read by just one branch, ob-02-language, which builds the picker state from it;
     * every other screen ignores it. Callbacks that take arguments get their own literals, such as
     * `{ _, _ -> }` or `{ _: NavTab -> }`, because `none` takes no parameters.
     */
    @Composable
    fun frame(sid: String, language: String) {
        // Shared no-op callback for every plain action.
        val none: () -> Unit = remember { {} }
        // The when has no else branch, so an id with no match composes nothing and throws no
        // error. Every callback is passed by position, so a change to a screen's parameter order
        // or count has to be mirrored in its branch here.
        when (sid) {
            "ob-01-splash" -> SplashScreen()
            "ob-02-language" -> LanguagePickerScreen(state = MainFlowSample.language(language), {}, none)
            "ob-03a-welcome-1" -> WelcomeScreen(step = 0, none, none, none)
            "ob-03b-welcome-2" -> WelcomeScreen(step = 1, none, none, none)
            "ob-03c-welcome-3" -> WelcomeScreen(step = 2, none, none, none)
            "ob-04-role" -> RoleScreen(state = MainFlowSample.role, {}, none, none)
            "ob-05-phone" -> PhoneScreen(state = MainFlowSample.phone(), {}, none, none, none)
            "ob-06-otp" -> OtpScreen(state = MainFlowSample.otp(), {}, none, none, none, none)
            "ob-06b-otp-wrong" -> OtpScreen(state = MainFlowSample.otpWrong(), {}, none, none, none, none)
            "ob-06c-otp-locked" -> OtpScreen(state = MainFlowSample.otpLocked(), {}, none, none, none, none)
            "ob-07-pin" -> PinScreen(state = MainFlowSample.pin, {}, none)
            "ob-09-name" -> NameScreen(state = MainFlowSample.name(), {}, none, none)
            "ob-10-home" -> HomeSetupScreen(state = MainFlowSample.homeSetup(), {}, {}, {}, {}, none, none, none)
            "ob-12-notifications" -> NotificationsScreen(state = MainFlowSample.notifications, none, none, none)
            "ob-13-ai-consent" -> AiConsentScreen(state = MainFlowSample.aiConsent, none, none, none, none, none)
            "ob-13b-ai-declined" -> AiDeclinedScreen(state = MainFlowSample.aiDeclined, none, none, none)
            "ak-describe" -> DescribeScreen(state = MainFlowSample.describe(), none, none, {}, none, none, none)
            "ak-understand" -> UnderstandScreen(state = MainFlowSample.understand(), none, { _, _ -> }, {})
            "ak-diagnosis" -> DiagnosisScreen(state = MainFlowSample.diagnosis(), none, none, none, {})
            "ak-kashif" -> KashifScreen(state = MainFlowSample.kashif(), none, none)
            "ak-selftest" -> SelfTestScreen(state = MainFlowSample.selfTest(), none, { _, _ -> })
            "ak-safety" -> SafetyScreen(state = MainFlowSample.safety(), none, none, none, none, none, none, none)
            "ak-photo" -> PhotoScreen(state = MainFlowSample.photo(), none)
            "jb-tracking" -> TrackingScreen(state = MainFlowSample.tracking(), none, none, none)
            "jb-arrival" -> ArrivalScreen(state = MainFlowSample.arrival(), none, none, none)
            "rn-jobs" -> JobsScreen(state = JobsSample.jobs(), {}, {}, {}, none, none, none, { _: NavTab -> })
            // This is the same call as rn-jobs, with only the fixture swapped for the empty jobs
            // state.
            JOBS_EMPTY -> JobsScreen(state = JobsSample.jobsEmpty(), {}, {}, {}, none, none, none, { _: NavTab -> })
            "jb-booked" -> BookedScreen(state = MainFlowSample.booked(), none, none, none)
            "jb-change-order" -> ChangeOrderScreen(state = MainFlowSample.changeOrder(), none, none, none, none)
            "jb-tracking-working" -> WorkingScreen(
                state = JobsSample.working(), none, none, none,
            )
            // This passes true to JobsSample.working, while jb-tracking-working uses that
            // factory's default. The callbacks are the same in both branches.
            WORKING_CHANGE_ORDER -> WorkingScreen(
                state = JobsSample.working(true), none, none, none,
            )
            // This reuses ArrivalScreen with state from JobsSample.arrivalNotHim, whereas
            // jb-arrival takes its state from MainFlowSample.arrival.
            ARRIVAL_NOT_HIM -> ArrivalScreen(state = JobsSample.arrivalNotHim(), none, none, none)
            // The screen and callbacks match ob-13-ai-consent, and only the state object differs.
            AI_CONSENT_MORE -> AiConsentScreen(state = MainFlowSample.aiConsentMore, none, none, none, none, none)
            // This branch and the two other HomeScreen branches pass the same 13 positional
            // callbacks. A change to HomeScreen's signature therefore needs all three edited
            // alike. Only homeFixLive is set by name here, so the factory's other parameters keep
            // their defaults.
            HOME_YOUR_HOME -> HomeScreen(
                state = MainFlowSample.home(homeFixLive = true), none, none, none, {}, none, none,
                { _: String -> }, none, none, {}, none, none, { _: NavTab -> },
            )
            // Only requestsOpen is set, by name, so the other home fixture options stay at their
            // defaults, as in hm-home.
            HOME_REQUESTS -> HomeScreen(
                state = MainFlowSample.home(requestsOpen = true), none, none, none, {}, none, none,
                { _: String -> }, none, none, {}, none, none, { _: NavTab -> },
            )
            // Here false binds to the first parameter of MainFlowSample.booked by position. If
            // that function's parameters were reordered, this variant would quietly set a
            // different flag.
            BOOKED_NO_PIN -> BookedScreen(
                state = MainFlowSample.booked(false), none, none, none,
            )
            // Unlike BOOKED_NO_PIN, this variant sets homeVisited by name, so it stays tied to
            // that parameter even if booked's parameter order changes.
            BOOKED_HOME_UNKNOWN -> BookedScreen(
                state = MainFlowSample.booked(homeVisited = false), none, none, none,
            )
            "jb-done" -> DoneScreen(state = MainFlowSample.done(), none, none, none, none)
            "hm-home" -> HomeScreen(
                state = MainFlowSample.home(), none, none, none, {}, none, none,
                { _: String -> }, none, none, {}, none, none, { _: NavTab -> },
            )
            "mt-invite" -> InviteScreen(state = MainFlowSample.invite(), none)
            "mt-offers" -> OffersScreen(state = MainFlowSample.offers(), none, {}, { _, _ -> }, none, none)
            "pay-accept" -> PayScreen(state = MainFlowSample.pay(), none, {}, none)
            "jb-released" -> ReleasedScreen(state = MainFlowSample.released(), none, none, none)
            "jb-rate" -> RateScreen(state = MainFlowSample.rate(), none, {}, {}, {}, {}, none)
            "pr-invite" -> ProInviteScreen(state = MainFlowSample.proInvite(), none, none, none, { _, _, _ -> })
            "pr-accept" -> ProAcceptScreen(state = MainFlowSample.proAccept(), none, {}, none, none)
            "pr-awarded" -> ProAwardedScreen(state = MainFlowSample.proAwarded(), none, none, none, none)
            "pr-payout" -> ProPayoutScreen(state = MainFlowSample.proPayout(), none, none, { _: ProNavTab -> })
            "mt-offer-detail" -> OfferDetailScreen(state = MainFlowSample.offerDetail(), none, none, none)
        }
    }
}
