package om.tikram.app.flow

import android.content.Context
import android.net.Uri

import om.tikram.app.media.Attachments

/** Reads the picked equipment photo and hands the result to the equipment chooser. */
internal class EquipmentPhotoPicker(private val context: Context, private val uri: Uri, private val model: FlowModel) {
    /**
     * The read result goes to the chooser without the allowConversationMedia check.
     */
    suspend operator fun invoke() = equipmentPhotoChooserTook(model, Attachments.fromUri(context, uri))
}
