/*
 * Holds a describe draft (path, text, photos, voice re-record flag) with the owner, auth
 * generation and context it belongs to; rebound keeps the draft and owner and replaces only the
 * three context fields.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.UserContext
import om.tikram.app.media.Attachment

/**
 * As a data class, equality compares all nine fields, so differing contextVersion makes snapshots
 * unequal.
 */
data class DescribeCarrySnapshot(
    val problemPath: String,
    val text: String,
    val photos: List<Attachment>,
    val ownerId: String,
    val authGeneration: Long,
    val contextKey: String,
    val householdId: String,
    val contextVersion: Long,
    val requiresVoiceRerecord: Boolean,
) {
    /** Copy bound to [context] at [version]; the context must carry a household id. */
    fun rebound(context: UserContext, version: Long): DescribeCarrySnapshot =
        copy(
            contextKey = context.key,
            householdId = requireNotNull(context.householdId),
            contextVersion = version,
        )
}
