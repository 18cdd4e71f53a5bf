/*
 * Holds one item's unsaved note text, a client note id from newId by default, and a tried flag.
 */
package om.tikram.app.flow

import om.tikram.app.data.repo.newId

data class KnowledgeDraft(
    val itemKey: String,
    val text: String = "",
    val clientNoteId: String = newId(),
    val tried: Boolean = false,
)
