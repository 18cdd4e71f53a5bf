/*
 * Bundles a capabilities request body with a version and a key.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.MerchantCapabilitiesIn

data class CapabilityWrite(
    val body: MerchantCapabilitiesIn,
    val version: Long,
    val key: String,
)
