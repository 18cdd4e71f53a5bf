package om.tikram.app.feature.feedback

/**
 * Routes treated as secure screens. A closed set: only the routes listed here
 * are secure.
 */
object SecureScreens {
    val ROUTES: Set<String> = setOf(
        "ob-06-otp",
        "ob-06b-otp-wrong",
        "ob-06c-otp-locked",
        "ob-07-pin",
        "pay-accept",
    )

    /**
     * Matching is exact; a null route is never secure.
     */
    fun isSecure(route: String?): Boolean = route != null && route in ROUTES
}
