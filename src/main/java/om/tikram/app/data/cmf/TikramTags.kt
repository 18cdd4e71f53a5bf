package om.tikram.app.data.cmf

/**
 * The field-name ↔ tag table behind [TikramRegistry].
 *
 * The server's table is not part of this repository, so no name is registered: every object field
 * travels as a KEY/VALUE pair, which [CmfCodec] writes and reads in full.
 */
object TikramTags {
    private val table = MapRegistry(emptyMap())

    fun tagOf(name: String): Int? = table.tagOf(name)

    fun nameOf(tag: Int): String? = table.nameOf(tag)
}
