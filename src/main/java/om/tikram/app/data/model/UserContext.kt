package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * One of the user's contexts: its [ref] (kind, role, household or merchant id) plus a display name and
 * whether it is the default. [headers] decides which request header the context sends, keyed off its kind.
 */
data class UserContext(
    val ref: ContextRef,
    val displayName: String,
    val isDefault: Boolean,
) {
    val kind: String? get() = ref.kind
    val role: String get() = ref.role
    val householdId: String? get() = ref.householdId
    val merchantId: String? get() = ref.merchantId
    val key: String get() = ref.key

    /**
     * At most one header is returned; a missing id, or a kind other than customer or pro, sends no
     * header rather than an empty value.
     */
    fun headers(): Map<String, String> = when (ref.kind) {
        "customer" -> ref.householdId?.let { mapOf("X-Household" to it) } ?: emptyMap()
        "pro" -> ref.merchantId?.let { mapOf("X-Merchant" to it) } ?: emptyMap()
        else -> emptyMap()
    }

    fun toCmf(): CmfObject = cmfObject {
        put("kind", ref.kind)
        put("household_id", ref.householdId)
        put("merchant_id", ref.merchantId)
        put("role", ref.role)
        put("display_name", displayName)
        put("is_default", isDefault)
    }

    companion object {
        /**
         * kind and role are required; a missing display_name falls back to the kind, and a missing
         * is_default counts as false.
         */
        fun fromCmf(o: CmfObject): UserContext = UserContext(
            ref = ContextRef(
                kind = o.reqString("kind"),
                role = o.reqString("role"),
                householdId = o.string("household_id"),
                merchantId = o.string("merchant_id"),
            ),
            displayName = o.string("display_name") ?: o.reqString("kind"),
            isDefault = o.bool("is_default") ?: false,
        )
    }
}
