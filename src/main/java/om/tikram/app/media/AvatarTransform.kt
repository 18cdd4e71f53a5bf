package om.tikram.app.media

/** The user's zoom (`userScale`) and pan adjustments of the avatar. */
data class AvatarTransform(val userScale: Float = 1f, val panX: Float = 0f, val panY: Float = 0f)
