/*
 * Loading state for ProKnowledge: only Ready carries data, while Loading, Unavailable, Forbidden
 * and Failed are bare cases that callers tell apart by type.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProKnowledge

sealed interface KnowledgeLoad {
    data object Loading : KnowledgeLoad
    data class Ready(val knowledge: ProKnowledge) : KnowledgeLoad
    data object Unavailable : KnowledgeLoad
    data object Forbidden : KnowledgeLoad
    data object Failed : KnowledgeLoad
}
