package om.tikram.app.flow

import android.content.Context
import android.net.Uri
import om.tikram.app.media.Attachment
import om.tikram.app.media.AttachmentProblem
import om.tikram.app.media.AttachmentResult
import om.tikram.app.media.Attachments

// The composer's media import: picked photos (and videos where the route takes them) read into
// attachments, each cleaned as Attachments does, a video refused where none is allowed.

/** What a multiple pick gave: the attachments read, and the first refusal among the rest. */
class MediaImport(val ready: List<Attachment>, val problem: AttachmentProblem?)

/** Reads one picked [uri]; a video is refused unless [allowVideo]. */
suspend fun Attachments.fromUri(context: Context, uri: Uri, allowVideo: Boolean): AttachmentResult =
    allowConversationMedia(fromUri(context, uri), allowVideo)

/** Reads up to six picked [uris] in order; past the sixth nothing is read. */
suspend fun Attachments.fromUris(context: Context, uris: List<Uri>, allowVideo: Boolean): MediaImport {
    val ready = ArrayList<Attachment>()
    var problem: AttachmentProblem? = null
    for (uri in uris.take(6)) {
        when (val outcome = fromUri(context, uri, allowVideo)) {
            is AttachmentResult.Ready -> ready.add(outcome.attachment)
            // Only the first refusal is told.
            is AttachmentResult.Refused -> if (problem == null) problem = outcome.problem
        }
    }
    return MediaImport(ready, problem)
}

/** The composer sheet left the screen: its attach chooser does not stay open behind it. */
fun composerSheetOnDispose(model: FlowModel) {
    model.attachChooserOpen = false
}
