/*
 * Reads a category code, optional name and optional icon from a CmfObject, with code fetched
 * through reqString.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class Category(val code: String, val name: String?, val icon: String?) {
    companion object {
        fun fromCmf(o: CmfObject): Category = Category(
            code = o.reqString("code"),
            name = o.string("name"),
            icon = o.string("icon"),
        )
    }
}
