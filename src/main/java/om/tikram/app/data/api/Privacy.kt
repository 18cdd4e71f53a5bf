package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Household-level privacy settings. */
@Serializable
data class Privacy(
    @SerialName("door_opener") val doorOpener: String,
    @SerialName("women_at_home") val womenAtHome: Boolean,
    @SerialName("male_family_member") val maleFamilyMember: Boolean,
    @SerialName("no_bell") val noBell: Boolean,
    val dog: Boolean,
    @SerialName("shoes_off") val shoesOff: Boolean,
)
