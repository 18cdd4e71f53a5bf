package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * A change order to place. The finding has a title and optional text. It may carry priced [lines],
 * a free-text line ([freeTextLabel]/[freeTextTotalBaisa]) and evidence media, identified by [clientCoId].
 */
data class ChangeOrderIn(
    val clientCoId: String,
    val findingTitle: String,
    val evidenceMediaIds: List<String>,
    val lines: List<ChangeOrderLineIn> = emptyList(),
    val findingText: String? = null,
    val freeTextLabel: String? = null,
    val freeTextTotalBaisa: Long? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_co_id", clientCoId)
        // Inside the builder `this` is the CMF builder, so the change order's fields are reached
        // through this alias.
        val finding = this@ChangeOrderIn
        obj("finding") {
            put("title", finding.findingTitle)
            put("text", finding.findingText)
        }
        // An empty line list is left out entirely rather than sent as an empty list.
        if (finding.lines.isNotEmpty()) {
            putList("lines", finding.lines) { line ->
                cmfObject {
                    put("price_book_code", line.priceBookCode)
                    put("qty", line.qty)
                }
            }
        }
        // The free-text line is only sent when both its label and total are present.
        if (finding.freeTextLabel != null && finding.freeTextTotalBaisa != null) {
            obj("free_text_line") {
                put("label", finding.freeTextLabel)
                put("total_baisa", finding.freeTextTotalBaisa)
            }
        }
        // Evidence ids are written unconditionally, so an empty list still goes out.
        putStrings("evidence_media_ids", finding.evidenceMediaIds)
    }
}
