package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import om.tikram.app.media.Attachment
import om.tikram.app.media.Attachments

/** Turns the captured file into an image attachment and hands it to the photo slot named by `which`. */
suspend fun takePhotoCapture(which: String, context: Context, out: File, model: FlowModel, finding: MutableState<Attachment?>, before: MutableState<Attachment?>, after: MutableState<Attachment?>) {
  // The capture is always made an "image" attachment, and `took` gets all three slots along with
  // `which`.
  took(model, finding, before, after, which,
    Attachments.fromCapture(context, out, "image"))
}
