package om.tikram.app.flow

/**
 * The onboarding-stack Back route for PIN creation.
 *
 * Pops back to the phone screen when it is on the stack, otherwise to the
 * top of the stack.
 */
object OnboardingBack {
    /**
     * Null only when the phone screen is absent and the stack is empty.
     */
    fun pinPopRoute(stack: List<String>): String? =
        if ("ob-05-phone" in stack) "ob-05-phone" else stack.lastOrNull()
}
