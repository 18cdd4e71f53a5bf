/*
 * Builds a partial profile update. Every field defaults to null, so a caller sets only what it
 * changes.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** `MePatchIn` request body. */
data class MePatchIn(
    val name: String? = null,
    val language: String? = null,
    val theme: String? = null,
    val defaultContext: ContextRef? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("name", name)
        put("language", language)
        put("theme", theme)
        // The context reference is nested as its own CMF object, or passed as null when absent.
        put("default_context", defaultContext?.toCmf())
    }
}
