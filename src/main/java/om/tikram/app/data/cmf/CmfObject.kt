package om.tikram.app.data.cmf

/**
 * A CMF map value — an ordered map of named fields.
 *
 * The optional getters return `null` (or an empty list) for a field that is
 * absent; a field holding a value of the wrong type throws
 * [CmfSchemaException]. The `req*` getters also throw when the field is absent.
 */
class CmfObject(fields: Map<String, CmfValue> = emptyMap()) : CmfValue() {

    /** Insertion-ordered field map. */
    val fields: Map<String, CmfValue> = LinkedHashMap(fields)

    /**
     * Iterates in insertion order because the keys come from the LinkedHashMap copy.
     */
    val names: Set<String> get() = fields.keys

    /** Returns the raw value for [name], or null when it is absent. */
    operator fun get(name: String): CmfValue? = fields[name]

    fun has(name: String): Boolean = fields.containsKey(name)

    val isEmpty: Boolean get() = fields.isEmpty()

    /* ---- optional accessors (null when the field is absent) ---- */

    /** A string field, or null when absent. Errors when the field is not a string. */
    fun string(name: String): String? = when (val v = fields[name] ?: return null) {
        is CmfString -> v.value
        else         -> mismatch(name, "string", v)
    }

    fun long(name: String): Long? = when (val v = fields[name] ?: return null) {
        is CmfInt -> v.value
        else      -> mismatch(name, "integer", v)
    }

    /**
     * Reads through long(), so a double field throws rather than being truncated.
     */
    fun int(name: String): Int? {
        val l = long(name) ?: return null
        // Out-of-range values throw instead of wrapping; for example 3000000000 would otherwise
        // become -1294967296.
        if (l < Int.MIN_VALUE || l > Int.MAX_VALUE) {
            throw CmfSchemaException("field '$name' = $l does not fit in an Int")
        }
        return l.toInt()
    }

    /**
     * Integers are widened, so a field written with put(Int) or put(Long) reads back here too.
     */
    fun double(name: String): Double? = when (val v = fields[name] ?: return null) {
        is CmfDouble -> v.value
        is CmfInt    -> v.value.toDouble()
        else         -> mismatch(name, "number", v)
    }

    /* ---- the same readers under the names callers use where `long`, `int` and `double` read as
       Java keywords ---- */

    fun long_(name: String): Long? = long(name)

    fun int_(name: String): Int? = int(name)

    fun double_(name: String): Double? = double(name)

    fun bool(name: String): Boolean? = when (val v = fields[name] ?: return null) {
        is CmfBool -> v.value
        else       -> mismatch(name, "boolean", v)
    }

    fun obj(name: String): CmfObject? = when (val v = fields[name] ?: return null) {
        is CmfObject -> v
        else         -> mismatch(name, "object", v)
    }

    fun list(name: String): CmfList? = when (val v = fields[name] ?: return null) {
        is CmfList -> v
        else       -> mismatch(name, "list", v)
    }

    /* ---- collection helpers ---- */

    /**
     * A list whose elements are all strings, flattened into a `List<String>`.
     * Null-free: returns an empty list when the field is absent.
     */
    fun strings(name: String): List<String> =
        list(name)?.items?.map {
            (it as? CmfString)?.value ?: throw CmfSchemaException(
                "field '$name' holds ${it.typeName()}, not strings",
            )
        } ?: emptyList()

    /** A list whose elements are all integers, flattened into a `List<Long>`. */
    fun longs(name: String): List<Long> =
        list(name)?.items?.map {
            (it as? CmfInt)?.value ?: throw CmfSchemaException(
                "field '$name' holds ${it.typeName()}, not integers",
            )
        } ?: emptyList()

    /** A list whose elements are all numbers, flattened into a `List<Double>`. */
    fun doubles(name: String): List<Double> =
        list(name)?.items?.map {
            // A list mixing integers and doubles yields all doubles; any other element type
            // throws.
            when (it) {
                is CmfDouble -> it.value
                is CmfInt    -> it.value.toDouble()
                else -> throw CmfSchemaException(
                    "field '$name' holds ${it.typeName()}, not numbers",
                )
            }
        } ?: emptyList()

    /**
     * Maps the nested objects of a list field through [map]. Returns an empty
     * list when the field is absent.
     */
    fun <T> objects(name: String, map: (CmfObject) -> T): List<T> =
        list(name)?.objects()?.map(map) ?: emptyList()

    /**
     * The nested object at a single field, mapped through [map]; null when the
     * field is absent.
     */
    fun <T> objOf(name: String, map: (CmfObject) -> T): T? = obj(name)?.let(map)

    /* ---- required accessors (throw when the field is absent) ---- */

    /** A required field. Throws when missing. */
    fun reqString(name: String): String = string(name) ?: missing(name)
    /**
     * A present field of the wrong type throws the type mismatch from the optional getter, not the
     * missing-field error.
     */
    fun reqLong(name: String): Long = long(name) ?: missing(name)
    fun reqInt(name: String): Int = int(name) ?: missing(name)
    fun reqBool(name: String): Boolean = bool(name) ?: missing(name)
    fun reqObj(name: String): CmfObject = obj(name) ?: missing(name)

    /**
     * Map equality ignores order, so objects with the same fields in different order are equal
     * even though toString prints them differently.
     */
    override fun equals(other: Any?): Boolean = other is CmfObject && other.fields == fields

    override fun hashCode(): Int = fields.hashCode()

    override fun toString(): String = CmfText.render(this)

    /**
     * Returning Nothing lets this sit on the right of an elvis while the getter keeps a non-null
     * type.
     */
    private fun missing(name: String): Nothing =
        throw CmfSchemaException("required field '$name' is missing")

    /**
     * Returning Nothing lets this be a when branch without changing the branch's result type.
     */
    private fun mismatch(name: String, want: String, got: CmfValue): Nothing =
        throw CmfSchemaException("field '$name' is ${got.typeName()}, not $want")

    /**
     * One shared instance is fine because the constructor copies its map and the field map is
     * read-only.
     */
    companion object {
        /** The empty object. */
        val EMPTY = CmfObject()
    }
}
