package om.tikram.app.data.cmf

/**
 * A fixed in-memory [CmfRegistry] built from a name→tag map.
 */
class MapRegistry(
    private val nameToTag: Map<String, Int>,
    override val version: Int = 1,
) : CmfRegistry {

    /**
     * If two names share a tag, nameOf returns the name that comes last in map iteration order.
     */
    private val tagToName: Map<Int, String> = nameToTag.entries.associate { (k, v) -> v to k }

    override fun tagOf(name: String): Int? = nameToTag[name]

    override fun nameOf(tag: Int): String? = tagToName[tag]
}
