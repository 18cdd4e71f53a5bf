package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** A knowledge note to contribute for [itemKey]; [clientNoteId] is the client-side id of the note. */
data class ProKnowledgeNoteIn(
    val itemKey: String,
    val text: String,
    val clientNoteId: String,
) {
    /** The request body. */
    fun toCmf(): CmfObject = cmfObject {
        // The wire keys are fixed snake_case strings, so renaming the Kotlin properties leaves the
        // request body unchanged.
        put("item_key", itemKey)
        put("text", text)
        put("client_note_id", clientNoteId)
    }

    companion object {
        /** Maximum note length in characters. */
        const val MAX_CHARS = 500
    }
}
