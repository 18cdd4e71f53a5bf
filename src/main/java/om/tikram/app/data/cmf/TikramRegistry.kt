package om.tikram.app.data.cmf

/**
 * The built-in registry backed by the [TikramTags] table.
 */
object TikramRegistry : CmfRegistry {
    /**
     * The version is fixed, and lookups delegate to TikramTags, so this object keeps no state.
     */
    override val version: Int get() = 73
    override fun tagOf(name: String): Int? = TikramTags.tagOf(name)
    override fun nameOf(tag: Int): String? = TikramTags.nameOf(tag)
}
