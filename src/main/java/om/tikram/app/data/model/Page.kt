package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A cursor page: `{ "items": [...], "next_cursor": "opaque"|null }`.
 * Pass the item decoder so this stays generic across sections.
 */
data class Page<T>(
    val items: List<T>,
    val nextCursor: String? = null,
) {
    companion object {
        /**
         * Each entry under items goes through item; next_cursor is kept opaque and never parsed
         * here.
         */
        fun <T> fromCmf(o: CmfObject, item: (CmfObject) -> T): Page<T> = Page(
            items = o.objects("items", item),
            nextCursor = o.string("next_cursor"),
        )
    }
}
