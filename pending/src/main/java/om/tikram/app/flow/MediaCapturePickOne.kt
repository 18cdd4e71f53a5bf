/*
 * One URI is read with Attachments.fromUri and screened by allowConversationMedia under
 * allowVideo. The outcome goes to rememberMediaCaptureDeliver with the callbacks and generation
 * unchanged.
 */
package om.tikram.app.flow

import android.content.Context
import android.net.Uri

import om.tikram.app.media.Attachment
import om.tikram.app.media.AttachmentProblem
import om.tikram.app.media.AttachmentResult
import om.tikram.app.media.Attachments

/** Single-pick adapter: reads one picked URI and delivers either its attachment or its refusal. */
internal class MediaCapturePickOne(
    private val context: Context,
    private val uri: Uri,
    private val allowVideo: Boolean,
    private val generation: Long?,
    private val onReading: (Boolean) -> Unit,
    private val onTaggedBatch: (Long?, List<Attachment>, AttachmentProblem?) -> Unit,
    private val onBatch: (List<Attachment>, AttachmentProblem?) -> Unit,
) {
    suspend operator fun invoke() {
        // Each branch makes one delivery call in the same shape as the multi-pick path. Ready
        // gives a one-item list and a null problem, while Refused gives an empty list and its
        // problem, so a delivery never carries both.
        when (val outcome = allowConversationMedia(Attachments.fromUri(context, uri), allowVideo)) {
            is AttachmentResult.Ready -> rememberMediaCaptureDeliver(
                onReading, onTaggedBatch, onBatch, listOf(outcome.attachment), null, generation,
            )
            is AttachmentResult.Refused -> rememberMediaCaptureDeliver(
                onReading, onTaggedBatch, onBatch, emptyList(), outcome.problem, generation,
            )
        }
    }
}
