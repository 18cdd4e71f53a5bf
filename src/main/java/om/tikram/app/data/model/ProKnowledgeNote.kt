/*
 * Holds one knowledge note built from a CmfObject; the companion's fromCmf maps snake_case keys
 * such as item_key and created_at onto the fields.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** One technician-contributed knowledge note. [mine] marks the caller's own note. */
data class ProKnowledgeNote(
    val id: String,
    val itemKey: String,
    val text: String,
    val lang: String?,
    val mine: Boolean,
    val createdAt: String,
) {
    companion object {
        /**
         * Only lang is read with the plain string accessor and may be null; every other field goes
         * through reqString or reqBool.
         */
        fun fromCmf(value: CmfObject): ProKnowledgeNote = ProKnowledgeNote(
            id = value.reqString("id"),
            itemKey = value.reqString("item_key"),
            text = value.reqString("text"),
            lang = value.string("lang"),
            mine = value.reqBool("mine"),
            createdAt = value.reqString("created_at"),
        )
    }
}
