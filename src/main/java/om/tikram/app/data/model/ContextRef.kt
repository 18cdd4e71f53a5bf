/*
 * Names the context a user acts in, with a kind from the companion constants, a role and an
 * optional household or merchant id, and can write itself to a CmfObject or reduce to a single
 * string key.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class ContextRef(
    val kind: String,
    val role: String,
    val householdId: String? = null,
    val merchantId: String? = null,
) {
    /** Kind, household, merchant and role joined with "|"; missing ids become empty. */
    val key: String
        get() = listOf(kind, householdId.orEmpty(), merchantId.orEmpty(), role).joinToString("|")

    fun toCmf(): CmfObject = cmfObject {
        put("kind", kind)
        put("household_id", householdId)
        put("merchant_id", merchantId)
        put("role", role)
    }

    companion object {
        const val KIND_CUSTOMER = "customer"
        const val KIND_PRO = "pro"
        const val KIND_OPS = "ops"
    }
}
