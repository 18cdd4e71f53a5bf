package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** The provider's living-memory snapshot: learned items and notes, compiled at [compiledAt]. */
data class ProKnowledge(val compiledAt: String, val items: List<ProKnowledgeItem>, val notes: List<ProKnowledgeNote>) {
    companion object {
        /**
         * compiled_at uses reqString and is never null; items and notes are lists parsed entry by
         * entry.
         */
        fun fromCmf(value: CmfObject) = ProKnowledge(
            compiledAt = value.reqString("compiled_at"),
            items = value.objects("items") { ProKnowledgeItem.fromCmf(it) },
            notes = value.objects("notes") { ProKnowledgeNote.fromCmf(it) },
        )
    }
}
