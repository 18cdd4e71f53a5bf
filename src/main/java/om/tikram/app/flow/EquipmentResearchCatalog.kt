/*
 * Keeps two maps, one from problem paths to equipment type IDs and one from type IDs to brand
 * lists, and rejects inconsistent data at construction so lookups can rely on it.
 */
package om.tikram.app.flow

data class EquipmentResearchCatalog(
    val typeIdsByProblemPath: Map<String, List<String>>,
    val typesById: Map<String, EquipmentResearchType>,
) {
    init {
        // Each key must equal its type's own id, so a lookup by ID returns the matching type.
        require(typesById.all { (id, type) -> id.isNotBlank() && type.id == id }) {
            "Equipment type map keys must match nonblank type IDs"
        }
        require(
            typesById.values.all { type ->
                type.brands.none { it.name.isBlank() } &&
                    type.brands.map { it.name }.distinct().size == type.brands.size
            },
        ) { "Equipment brand names must be nonblank and unique within a type" }
        require(
            typeIdsByProblemPath.all { (problemPath, typeIds) ->
                problemPath.isNotBlank() && typeIds.distinct().size == typeIds.size
            },
        ) { "Equipment route keys must be nonblank and type IDs must not repeat" }
        require(typeIdsByProblemPath.values.flatten().all { it.isNotBlank() }) {
            "Mapped equipment type IDs must be nonblank"
        }
    }

    /**
     * A path mapped to an empty list still counts as eligible, though typeIdsFor then returns
     * nothing.
     */
    fun isStepEligible(problemPath: String): Boolean = problemPath in typeIdsByProblemPath

    /**
     * Route entries that name no type in typesById are dropped, and the order is kept.
     */
    fun typeIdsFor(problemPath: String): List<String> =
        typeIdsByProblemPath[problemPath].orEmpty().filter { typeId ->
            hasKnownType(typeId)
        }

    internal fun hasKnownType(typeId: String): Boolean = typesById.containsKey(typeId)

    /**
     * Brands are sorted ignoring case, and an unknown ID returns an empty list.
     */
    fun brandsFor(typeId: String): List<EquipmentBrandChoice> =
        typesById[typeId]?.brands?.sortedBy { brand -> brand.name.lowercase() }.orEmpty()
}
