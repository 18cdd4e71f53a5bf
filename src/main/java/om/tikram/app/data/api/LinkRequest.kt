/*
 * Serializable payload pairing a code string with a device string.
 */
package om.tikram.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class LinkRequest(val code: String, val device: String)
