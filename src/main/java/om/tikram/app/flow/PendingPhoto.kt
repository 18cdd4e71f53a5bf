package om.tikram.app.flow

/**
 * A message photo or video, either sent by the user or received.
 */
data class PendingPhoto(
    val localUri: String? = null,   // local URI of the media
    val remoteUrl: String? = null,  // remote URL of the media
    val mediaId: String? = null,    // id of the remote media
    val caption: String? = null,    // accompanying text, or null for media only
    val sentAt: String? = null,     // when the message was sent
    val video: Boolean = false,     // true when the media is a video
)
