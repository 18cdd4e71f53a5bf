package om.tikram.app.media

/**
 * The image's pixel size, the on-screen viewport size and the crop-circle diameter.
 */
data class AvatarView(
    val imageWidth: Int,
    val imageHeight: Int,
    val viewportWidth: Float,
    val viewportHeight: Float,
    val circle: Float,
)
