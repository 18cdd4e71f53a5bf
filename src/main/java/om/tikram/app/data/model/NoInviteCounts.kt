/*
 * Parses a CMF object whose every field is a stage count into a map. The whole object is rejected
 * at the first bad value.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfInt
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfSchemaException

/** Counts keyed by stage; every count must be a non-negative integer. */
data class NoInviteCounts(val values: Map<String, Long>) {
    fun get(stage: String): Long? = values[stage]

    companion object {
        fun fromCmf(o: CmfObject): NoInviteCounts {
            val entries = o.fields.mapValues { (key, value) ->
                val count = (value as? CmfInt)?.value ?: throw CmfSchemaException("count '$key' must be an integer")
                if (count < 0) throw CmfSchemaException("count '$key' must not be negative")
                count
            }
            return NoInviteCounts(entries)
        }
    }
}
