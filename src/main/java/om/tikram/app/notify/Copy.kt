package om.tikram.app.notify

/**
 * Notification copy: channel, title, body and category, with an optional action
 * and countdown target.
 */
data class Copy(
    val channel: String,
    val title: Text,
    val body: Text,
    val category: String,
    val action: Text? = null,
    val countdownTo: String? = null,
)
