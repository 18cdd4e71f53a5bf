/*
 * Pairs a phone number with a code for verification.
 */
package om.tikram.app.data.api

import kotlinx.serialization.Serializable

/**
 * Field names serialize unchanged as keys phone and code.
 */
@Serializable
data class VerifyRequest(
    val phone: String,
    val code: String,
)
