package om.tikram.app.data.cmf

/**
 * Exhaustive over the sealed class, so a new value type must be named here; these words appear in
 * schema error messages.
 */
internal fun CmfValue.typeName(): String = when (this) {
    is CmfInt -> "integer"
    is CmfDouble -> "double"
    is CmfString -> "string"
    is CmfBool -> "boolean"
    is CmfList -> "list"
    is CmfObject -> "object"
}

/** Builds a [CmfObject] from a DSL block. */
fun cmfObject(block: CmfObjectBuilder.() -> Unit): CmfObject =
    CmfObjectBuilder().apply(block).build()

/** Builds a [CmfList] from pre-built values. */
fun cmfListOf(vararg items: CmfValue): CmfList = CmfList(items.toList())
