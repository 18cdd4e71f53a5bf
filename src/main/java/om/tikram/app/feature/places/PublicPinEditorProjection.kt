package om.tikram.app.feature.places

import om.tikram.app.data.model.HomeRights

/** State the public-pin editor is built from. */
internal data class PublicPinEditorProjection(
    val homeId: String,
    val exactPin: MapPin,
    val publicPin: MapPin,
    val publicPinSet: Boolean,
    val maxM: Int,
    val role: String,
    val rights: HomeRights
)
