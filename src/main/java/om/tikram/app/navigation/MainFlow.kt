package om.tikram.app.navigation

// Route ids of the main flow, and the orders they are walked in.
object MainFlow {
    const val SPLASH = "ob-01-splash"
    const val LANGUAGE = "ob-02-language"
    const val WELCOME_1 = "ob-03a-welcome-1"
    const val WELCOME_2 = "ob-03b-welcome-2"
    const val WELCOME_3 = "ob-03c-welcome-3"
    const val ROLE = "ob-04-role"
    const val PHONE = "ob-05-phone"
    const val OTP = "ob-06-otp"
    const val OTP_WRONG = "ob-06b-otp-wrong"
    const val OTP_LOCKED = "ob-06c-otp-locked"
    const val PIN = "ob-07-pin"
    const val PIN_RESET = "ob-07b-pin-reset"
    const val NAME = "ob-09-name"
    const val STYLE_SETUP = "ob-09b-style"
    const val HOME_SETUP = "ob-10-home"
    const val WHO_LISTED = "ob-09b-who-listed"
    const val NOTIFICATIONS = "ob-12-notifications"
    const val AI_CONSENT = "ob-13-ai-consent"
    const val AI_DECLINED = "ob-13b-ai-declined"
    const val LICENCE = "ob-14-licence"

    // Lane HOMEOWNER
    const val HOME = "hm-home"
    const val CARE = "hm-care"
    const val DESCRIBE = "ak-describe"
    const val SAFETY = "ak-safety"
    const val UNDERSTAND = "ak-understand"
    const val SELFTEST = "ak-selftest"
    const val PHOTO = "ak-photo"
    const val PROBLEM = "ak-problem"
    const val DIAGNOSIS = "ak-diagnosis"
    const val KASHIF = "ak-kashif"
    const val OFFERS = "mt-offers"
    const val OFFER_DETAIL = "mt-offer-detail"
    const val INVITE = "mt-invite"

    const val PAY = "pay-accept"
    const val BOOKED = "jb-booked"
    const val TRACKING = "jb-tracking"
    const val ARRIVAL = "jb-arrival"
    const val URGENT_CALLOUT = "ak-urgent-callout"
    const val URGENT_WAIT = "ak-urgent-wait"
    const val WORKING = "jb-tracking-working"
    const val DONE = "jb-done"
    const val RATE = "jb-rate"
    const val RELEASED = "jb-released"

    const val JOBS = "rn-jobs"

    const val CHANGE_ORDER = "jb-change-order"
    const val MY_HOME = "by-home"

    // Lane PRO
    const val PRO_INVITE = "pr-invite"
    const val PRO_ACCEPT = "pr-accept"
    const val PRO_AWARDED = "pr-awarded"
    const val PRO_PAYOUT = "pr-payout"
    const val CONCERN = "mt-concern"

    const val REVIEWS = "mt-reviews"
    const val PRO_PROFILE = "mt-pro-profile"

    val routes: List<String> = listOf(
        SPLASH, LANGUAGE, WELCOME_1, WELCOME_2, WELCOME_3, ROLE, PHONE, OTP, OTP_WRONG,
        OTP_LOCKED, PIN, NAME, HOME_SETUP, NOTIFICATIONS, AI_CONSENT, AI_DECLINED,
        HOME, DESCRIBE, SAFETY, UNDERSTAND, SELFTEST, PHOTO, DIAGNOSIS, KASHIF, INVITE,
        OFFERS, OFFER_DETAIL, PAY, BOOKED, TRACKING, ARRIVAL, WORKING, CHANGE_ORDER,
        DONE, RATE, RELEASED, PRO_INVITE, PRO_ACCEPT, PRO_AWARDED, PRO_PAYOUT, JOBS,
    )

    // Linear walkthrough order that [next] steps through.
    val story: List<String> = listOf(
        SPLASH, LANGUAGE, WELCOME_1, WELCOME_2, WELCOME_3, ROLE, PHONE, OTP, PIN, NAME,
        STYLE_SETUP, HOME_SETUP, NOTIFICATIONS, AI_CONSENT,
        HOME, DESCRIBE, SAFETY, UNDERSTAND, SELFTEST, PHOTO, DIAGNOSIS, INVITE, OFFERS,
        OFFER_DETAIL, PAY, BOOKED, TRACKING, ARRIVAL, CHANGE_ORDER, DONE, RATE, RELEASED,
    )

    // The step after [sid] in [story]; an unknown id restarts at the first step and the last
    // step stays where it is.
    fun next(sid: String): String {
        // Variant ids are absent from [story], so they are mapped to their base step before the
        // lookup.
        val route = story.indexOf(baseStep(sid))
        // With index 7, the OTP step, next(OTP_WRONG) gives PIN. An id outside [story], such as
        // JOBS, gives SPLASH, and RELEASED gives RELEASED.
        return if (route < 0) story.first()
        else story.getOrElse(route + 1) { story.last() }
    }

    // Variant screens count as the step they branch from.
    private fun baseStep(sid: String): String = when (sid) {
        // A wrong or locked OTP screen moves on to PIN, just as OTP does.
        OTP_WRONG, OTP_LOCKED -> OTP
        // Declining AI consent moves on to HOME, just as the consent screen does.
        AI_DECLINED -> AI_CONSENT
        else -> sid
    }

    // Onboarding steps in order, for stepping back through onboarding.
    val onboarding: List<String> = listOf(
        LANGUAGE, WELCOME_1, WELCOME_2, WELCOME_3, ROLE, PHONE, OTP, PIN, NAME,
        STYLE_SETUP, HOME_SETUP, NOTIFICATIONS, AI_CONSENT,
    )

    // The onboarding step before [sid], or null at the first step or outside onboarding.
    fun onboardingPrevious(sid: String): String? {
        // The same variant mapping applies here, so AI_DECLINED steps back to NOTIFICATIONS.
        val base = baseStep(sid)
        val idx = onboarding.indexOf(base)
        // An index of 0 (LANGUAGE) and of -1 (SPLASH or any id outside onboarding) both give null.
        return if (idx <= 0) null else onboarding[idx - 1]
    }
}
