package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * One review row. `category` is the raw review category string.
 * `textLang` / `textTranslated` / `textOriginal` describe a translated
 * review text. Optional text fields are trimmed and become null when
 * the wire omits them or they are blank; a missing `date` becomes "".
 */
data class Review(
    val id: String,
    val rating: Int,
    val text: String?,
    val date: String,
    val category: String?,
    val textLang: String? = null,
    val textTranslated: Boolean? = null,
    val textOriginal: String? = null,
) {
    companion object {
        /**
         * Only `id` goes through reqString. A missing rating becomes 0, so it can't be told from a
         * real 0. Text fields are trimmed before the blank check, so "  " becomes null. `date` is
         * never trimmed.
         */
        fun fromCmf(o: CmfObject): Review = Review(
            id = o.reqString("id"),
            rating = o.int("rating") ?: 0,
            text = o.string("text")?.trim()?.takeIf { it.isNotEmpty() },
            date = o.string("date").orEmpty(),
            category = o.string("category")?.trim()?.takeIf { it.isNotEmpty() },
            textLang = o.string("text_lang")?.trim()?.takeIf { it.isNotEmpty() },
            textTranslated = o.bool("text_translated"),
            textOriginal = o.string("text_original")?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}
