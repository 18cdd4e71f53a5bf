package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * The completion payload the client submits. [cleanedUp] and [notes] are optional.
 */
data class CompletionIn(
    val rootCauseCode: String,
    val checklist: List<Pair<String, Boolean>>,
    val cleanedUp: Boolean? = null,
    val notes: String? = null,
) {
    /** This completion payload as a CMF object. */
    fun toCmf(): CmfObject = cmfObject {
        put("root_cause_code", rootCauseCode)
        // Each checklist pair becomes an object with an item and a done flag, in the same order as
        // the list.
        putList("checklist", checklist) { (item, done) -> cmfObject { put("item", item); put("done", done) } }
        put("cleaned_up", cleanedUp)
        put("notes", notes)
    }
}
