package om.tikram.app.notify

/**
 * One line of the Notifications screen: its title and body, the link it
 * opens when tapped, and whether it was read.
 */
data class InboxNote(
    val id: Long,
    val title: Text,
    val body: Text,
    val link: DeepLink,
    val read: Boolean,
)
