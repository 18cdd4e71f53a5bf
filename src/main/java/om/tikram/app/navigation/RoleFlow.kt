package om.tikram.app.navigation

/** Route ids for the role surfaces. */
object RoleFlow {
    /**
     * Each id serves as both a navigation route and a frame id in RoleFrames, so every value must
     * be distinct. With a duplicate, the `when` there renders only the first matching branch.
     */
    const val ME = "rn-me"
    // Secondary Me screens, navigated from the Me screen's row kinds.
    const val ME_HOME = "rn-me-home"
    const val LANGUAGE = "rn-me-language"
    const val SECURITY = "rn-me-security"
    /**
     * This route has no screen of its own. RoleFrames draws it as the switcher sheet over the Me
     * screen.
     */
    const val SWITCH = "rn-switch"
    const val ADD_PRO = "rn-add-pro"

    // Household entry points.
    const val HOUSEHOLD = "rn-household"
    const val HOUSEHOLD_JOIN = "rn-household-join"

    // Me hub rows.
    const val HISTORY = "rn-me-history"
    const val PLACES = "rn-me-places"
    const val PLACES_ADD = "rn-me-places-add"
    const val STYLE = "rn-me-style"
    const val REPORTS = "rn-me-reports"
    const val BUSINESS = "rn-me-business"
    const val BUSINESS_HOURS = "rn-me-business-hours"
    const val BUSINESS_WHERE = "rn-me-business-where"
    const val BUSINESS_CAPABILITIES = "rn-me-business-capabilities"
    const val BUSINESS_LOCATION = "rn-me-business-location"
    const val LICENCES = "rn-me-licences"
    const val DIRECT_PAY = "rn-me-direct-pay"
    const val KNOWLEDGE = "rn-me-knowledge"
    const val VOLUNTARY_FEE = "rn-me-voluntary-fee"
    const val VOICE = "vc-16-settings-voice"

    // Customer jobs and the tech "Today" schedule.
    const val CUSTOMER_JOBS = "rn-jobs"
    const val TECH_TODAY = "rn-tech-today"
    const val TECH_JOB = "rn-tech-job"

    // Pro leads and inbox.
    const val PRO_LEADS = "rn-pro-leads"
    const val PRO_INBOX = "rn-inbox"

    /**
     * The Ops frame takes only back and allow-register callbacks, and no sample state.
     */
    const val OPS = "rn-ops"

    // Staff surfaces.
    const val STAFF_JOBS = "rn-jobs-staff"
    const val STAFF_HOME = "rn-home-staff"
}
