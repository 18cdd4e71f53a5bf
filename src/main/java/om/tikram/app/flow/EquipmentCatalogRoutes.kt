/*
 * Projects the pinned catalog onto the problem tree, giving node keys a list of equipment type
 * IDs. Each category is walked depth first; a node's own leaf mapping wins, and only nodes with no
 * leaf entry fall back to the nearest item mapping on the path toward the root.
 */
package om.tikram.app.flow

import om.tikram.app.feature.ask.ProblemNode
import om.tikram.app.feature.ask.ProblemTree

fun projectEquipmentRouteCatalog(
    tree: ProblemTree,
    pinned: PinnedEquipmentCatalog
): EquipmentResearchCatalog {
    val routes = linkedMapOf<String, List<String>>()
    tree.categories.forEach { node -> project(node, pinned, routes, tree) }
    return EquipmentResearchCatalog(
        typeIdsByProblemPath = routes,
        typesById = pinned.typesById.toMap()
    )
}

private fun project(
    node: ProblemNode,
    pinned: PinnedEquipmentCatalog,
    routes: LinkedHashMap<String, List<String>>,
    tree: ProblemTree
) {
    val ownLeafTypes = pinned.typeIdsByLeafId[node.id]
    if (ownLeafTypes != null) {
        // An empty leaf list leaves this key unrouted and also blocks the item fallback.
        if (ownLeafTypes.isNotEmpty()) routes[node.key] = ownLeafTypes.toList()
    } else {
        nearestMappedItemTypes(tree, node.key, pinned.typeIdsByItemId)?.let { routes[node.key] = it.toList() }
    }
    // Children are projected independently, so a child can fall back to an ancestor's item
    // mapping.
    node.children.forEach { child -> project(child, pinned, routes, tree) }
}

// Walks from the route key up through its parents to the first node with an item mapping.
private fun nearestMappedItemTypes(
    tree: ProblemTree,
    routeKey: String,
    typeIdsByItemId: Map<String, List<String>>
): List<String>? {
    var key: String? = routeKey
    while (key != null) {
        val node = tree.node(key) ?: return null
        typeIdsByItemId[node.id]?.let { return it }
        // The walk advances by key, while mappings are looked up by node.id.
        key = tree.parentId(key)
    }
    return null
}
