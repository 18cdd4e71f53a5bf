package om.tikram.app.feature.roles

import om.tikram.app.design.IconName

/** A role choice tile. */
data class RoleChoiceUi(
    val id: String,
    val title: String,
    val sub: String,
    val icon: IconName,
)
