package om.tikram.app.data.cmf

/**
 * The tag ↔ field-name registry: maps CMF field names to their integer tags
 * and back.
 */
interface CmfRegistry {
    /** The registry version. */
    val version: Int

    /** The tag for [name], or null when the registry does not know it. */
    fun tagOf(name: String): Int?

    /** The field name for [tag], or null when the registry does not know it. */
    fun nameOf(tag: Int): String?
}
