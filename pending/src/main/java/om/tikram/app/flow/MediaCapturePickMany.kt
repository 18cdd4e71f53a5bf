/*
 * URIs are read with Attachments.fromUri and screened by allowConversationMedia under allowVideo,
 * one at a time in order; the callbacks and generation are only passed on to a single
 * rememberMediaCaptureDeliver call after the loop.
 */
package om.tikram.app.flow

import android.content.Context
import android.net.Uri

import om.tikram.app.media.Attachment
import om.tikram.app.media.AttachmentProblem
import om.tikram.app.media.AttachmentResult
import om.tikram.app.media.Attachments

/**
 * Multi-pick adapter for conversation media: reads at most six picked URIs, keeps the ready
 * attachments and the first refusal, then delivers them together.
 */
internal class MediaCapturePickMany(
    private val uris: List<Uri>,
    private val context: Context,
    private val allowVideo: Boolean,
    private val generation: Long?,
    private val onReading: (Boolean) -> Unit,
    private val onTaggedBatch: (Long?, List<Attachment>, AttachmentProblem?) -> Unit,
    private val onBatch: (List<Attachment>, AttachmentProblem?) -> Unit,
) {
    suspend operator fun invoke() {
        val ready = ArrayList<Attachment>()
        var problem: AttachmentProblem? = null
        // URIs past the sixth are dropped and no problem is recorded for them: eight picks read
        // six. An empty list still delivers an empty batch with a null problem.
        for (uri in uris.take(6)) {
            // Later refusals are discarded: if picks two and four are refused, only pick two's
            // problem is delivered.
            when (val outcome = allowConversationMedia(Attachments.fromUri(context, uri), allowVideo)) {
                is AttachmentResult.Ready -> ready.add(outcome.attachment)
                is AttachmentResult.Refused -> if (problem == null) problem = outcome.problem
            }
        }

        rememberMediaCaptureDeliver(onReading, onTaggedBatch, onBatch, ready, problem, generation)
    }
}
