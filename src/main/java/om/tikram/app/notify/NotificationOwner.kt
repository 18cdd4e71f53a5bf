package om.tikram.app.notify

/**
 * Who a local alert belongs to: the user, the auth generation and the
 * context.
 */
data class NotificationOwner(
    val userId: String,
    val authGeneration: Long,
    val contextKey: String?,
)
