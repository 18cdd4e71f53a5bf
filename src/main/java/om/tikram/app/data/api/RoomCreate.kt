/*
 * Request body pairing a room key with a count serialized as ac_count.
 */
package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoomCreate(
    val key: String,
    @SerialName("ac_count") val acCount: Int,
)
