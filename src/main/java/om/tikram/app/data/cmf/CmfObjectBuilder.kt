package om.tikram.app.data.cmf

/**
 * Usage:
 * ```
 * val obj = cmfObject {
 *     put("id", someLong)
 *     put("name", someString)
 *     putStrings("urls", listOf("https://x.test"))
 * }
 * ```
 * A `null` value for a nullable `put` overload leaves the field out entirely,
 * which is how the write side expresses "optional field absent".
 */
class CmfObjectBuilder {

    /**
     * Putting an existing name again replaces its value but keeps its first position.
     */
    private val fields = LinkedHashMap<String, CmfValue>()

    fun put(name: String, value: String?) {
        if (value != null) fields[name] = CmfString(value)
    }

    fun put(name: String, value: Long?) {
        if (value != null) fields[name] = CmfInt(value)
    }

    fun put(name: String, value: Int?) {
        if (value != null) fields[name] = CmfInt(value.toLong())
    }

    fun put(name: String, value: Double?) {
        if (value != null) fields[name] = CmfDouble(value)
    }

    fun put(name: String, value: Boolean?) {
        if (value != null) fields[name] = CmfBool(value)
    }

    /** Puts an already-built value. Null is skipped. */
    fun put(name: String, value: CmfValue?) {
        if (value != null) fields[name] = value
    }

    fun putStrings(name: String, values: List<String>?) {
        // An empty list is still written; only null leaves the field out.
        if (values != null) fields[name] = CmfList(values.map { CmfString(it) })
    }

    fun putLongs(name: String, values: List<Long>?) {
        if (values != null) fields[name] = CmfList(values.map { CmfInt(it) })
    }

    /**
     * Puts a list whose elements are built from [map].
     */
    fun <T> putList(name: String, values: List<T>?, map: (T) -> CmfValue) {
        if (values != null) fields[name] = CmfList(values.map(map))
    }

    /**
     * Always writes the field, as an empty object when the block puts nothing.
     */
    fun obj(name: String, block: CmfObjectBuilder.() -> Unit) {
        fields[name] = cmfObject(block)
    }

    /**
     * CmfObject copies the map, so later puts do not change an already built object.
     */
    fun build(): CmfObject = CmfObject(fields)
}
