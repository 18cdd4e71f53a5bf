/*
 * Holds one concern row as listed for ops and builds it from a CmfObject through fromCmf, which
 * maps each snake_case key onto a field and fills defaults where a value is absent.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A concern as listed for ops. */
data class OpsConcern(
    val id: String,
    val at: String,
    val jobReference: String?,
    val category: String?,
    val danger: Boolean,
    val contactBlocked: Boolean,
    val categoryBlocked: Boolean,
    val documentDueAt: String,
    /** `ai_review_status`, defaulting to "pending". */
    val aiReviewStatus: String,
    val jobRef: String? = null,
    val closed: Boolean = false,
) {
    companion object {
        /**
         * Only id, at and document_due_at go through reqString; the rest use nullable readers, so
         * a null from bool becomes false and a null ai_review_status becomes "pending", meaning a
         * row with just the required keys has all three flags false. job_reference and job_ref are
         * read separately into jobReference and jobRef.
         */
        fun fromCmf(o: CmfObject) = OpsConcern(
            id = o.reqString("id"),
            at = o.reqString("at"),
            jobReference = o.string("job_reference"),
            category = o.string("category"),
            danger = o.bool("danger") ?: false,
            contactBlocked = o.bool("contact_blocked") ?: false,
            categoryBlocked = o.bool("category_blocked") ?: false,
            documentDueAt = o.reqString("document_due_at"),
            aiReviewStatus = o.string("ai_review_status") ?: "pending",
            jobRef = o.string("job_ref"),
            closed = o.bool("closed") ?: false,
        )
    }
}
