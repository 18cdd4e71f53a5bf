/*
 * A photo or video note whose local URI, remote URL and media id are each optional.
 */
package om.tikram.app.feature.ask

data class PhotoNote(
    val caption: String,
    val time: String,
    val localUri: String? = null,
    val remoteUrl: String? = null,
    val mediaId: String? = null,
    val video: Boolean = false,
    val sample: Boolean = false,
    val mediaTypeResolved: Boolean = true
)
