package om.tikram.app.voice

import java.io.File

/**
 * Deletes the voice files retired on sign-out.
 */
internal fun deleteRetired(retired: List<File>) {
    // Only forwards the list, so an empty list reaches deleteRetiredVoiceFiles as is.
    deleteRetiredVoiceFiles(retired)
}
