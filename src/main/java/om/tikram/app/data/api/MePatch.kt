package om.tikram.app.data.api

import kotlinx.serialization.Serializable

/**
 * Partial profile update body. Null fields are left out when encoding unless
 * the format is set to encode defaults, so only the fields that are set are sent.
 */
@Serializable
data class MePatch(
    val name: String? = null,
    val language: String? = null,
)
