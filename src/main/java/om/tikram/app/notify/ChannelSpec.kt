package om.tikram.app.notify

/**
 * One notification channel's spec; [name] and [description] are resource ids.
 */
data class ChannelSpec(
    val id: String,
    val importance: Int,
    val group: String?,
    val name: Int,
    val description: Int,
    val showBadge: Boolean = true,
)
