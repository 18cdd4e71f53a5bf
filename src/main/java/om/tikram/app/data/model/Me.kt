/*
 * Describes the current user's profile and builds it from a CmfObject. Snake_case keys map onto
 * the fields, and nested records are read through each type's own fromCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** `Me` — the current user's profile. */
data class Me(
    val id: String,
    val name: String?,
    val phoneMasked: String?,
    val language: String?,
    val theme: String?,
    val households: List<HouseholdSummary>,
    val merchantRoles: List<MerchantRole>,
    val contexts: List<UserContext>,
    val consents: Map<String, Boolean>,
    val device: DeviceStatus?,
    val pinResetAlert: PinResetAlert? = null,
) {
    companion object {
        fun fromCmf(o: CmfObject): Me {
            // Keeps only consent entries for which bool gives a value, since mapNotNull drops the
            // null ones. A missing consents object yields an empty map.
            val consents = o.obj("consents")?.let { c ->
                c.names.mapNotNull { n -> c.bool(n)?.let { n to it } }.toMap()
            } ?: emptyMap()
            // Only id uses reqString. The scalar and single-object fields use nullable accessors,
            // so a missing key leaves them null.
            return Me(
                id = o.reqString("id"),
                name = o.string("name"),
                phoneMasked = o.string("phone_masked"),
                language = o.string("language"),
                theme = o.string("theme"),
                households = o.objects("households", HouseholdSummary::fromCmf),
                merchantRoles = o.objects("merchant_roles", MerchantRole::fromCmf),
                contexts = o.objects("contexts", UserContext::fromCmf),
                consents = consents,
                device = o.objOf("device", DeviceStatus::fromCmf),
                pinResetAlert = o.objOf("pin_reset_alert", PinResetAlert::fromCmf),
            )
        }
    }
}
