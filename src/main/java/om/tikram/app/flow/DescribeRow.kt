/*
 * Sealed row types, so a `when` over DescribeRow without an else branch must handle all five
 * subclasses.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Message
import om.tikram.app.feature.ask.PhotoNote

sealed class DescribeRow {
    /**
     * Only text and me are required; failedId, senderKind and time default to null when omitted.
     */
    data class Text(val text: String, val me: Boolean, val failedId: String? = null, val senderKind: String? = null, val time: String? = null) : DescribeRow()
    data class Photo(val note: PhotoNote) : DescribeRow()
    data class Voice(val message: Message) : DescribeRow()
    data class Round(val messageId: String, val code: String, val roundId: String, val offerId: String?) : DescribeRow()
    data class Repeat(val messageId: String, val jobId: String) : DescribeRow()
}
