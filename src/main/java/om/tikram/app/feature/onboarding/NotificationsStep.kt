package om.tikram.app.feature.onboarding

/** The states of the notifications step. */
internal enum class NotificationsStep {
    /**
     * Skip applies only on runtime-permission SDKs with permission granted and notifications
     * enabled.
     */
    Skip,
    Ask,
    On,
    Blocked,
    ;
}
