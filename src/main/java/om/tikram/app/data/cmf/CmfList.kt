/*
 * Holds an ordered run of CMF values. size and get pass straight through to items, and objects()
 * gives a checked all-objects view.
 */
package om.tikram.app.data.cmf

/** An ordered list of CMF values. */
data class CmfList(val items: List<CmfValue>) : CmfValue() {

    val size: Int get() = items.size

    operator fun get(index: Int): CmfValue = items[index]

    /** Every item as an object, or a schema failure naming the first that is not. */
    fun objects(): List<CmfObject> = items.map {
        // Fails on the first item that is not an object.
        it as? CmfObject ?: throw CmfSchemaException("list item is ${it.typeName()}, not an object")
    }

    companion object {
        /**
         * A shared empty list.
         */
        val EMPTY = CmfList(emptyList())
    }
}
