/*
 * Saved carries the returned ProKnowledgeNote; the five other cases (Conflict, ItemGone,
 * Unavailable, Forbidden, Failed) carry no data, so callers branch on type alone.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProKnowledgeNote

/** نتيجة حفظ ملاحظة. */
sealed interface KnowledgeSave {
    data class Saved(val note: ProKnowledgeNote) : KnowledgeSave
    data object Conflict : KnowledgeSave
    data object ItemGone : KnowledgeSave
    data object Unavailable : KnowledgeSave
    data object Forbidden : KnowledgeSave
    data object Failed : KnowledgeSave
}
