package om.tikram.app.flow

import om.tikram.app.feature.ask.ProblemTree

sealed interface EquipmentPlacement {
    /** A childless node that declares its equipment types directly. */
    data class DirectLeaf(val typeIds: List<String>) : EquipmentPlacement

    /** The nearest ancestor-or-self that declares an item. */
    data class Item(
        val itemRouteKey: String,
        val itemId: String,
        val typeIds: List<String>,
    ) : EquipmentPlacement

    /** No valid equipment mapping applies. */
    data object Unmapped : EquipmentPlacement
}

/** Resolves where a problem path sits in the pinned equipment catalog. */
internal fun resolveEquipmentPlacement(
    tree: ProblemTree,
    pinned: PinnedEquipmentCatalog,
    problemPath: String,
): EquipmentPlacement {
    val node = tree.node(problemPath) ?: return EquipmentPlacement.Unmapped

    // Equipment declared directly on a leaf is its TYPE set.
    if (node.children.isEmpty() && node.id in pinned.typeIdsByLeafId) {
        val leafTypes = pinned.typeIdsByLeafId.getValue(node.id)
        // Leaves may declare an empty type list; item mappings may not.
        if (!validEquipmentTypeIds(leafTypes, pinned, allowEmpty = true)) {
            return EquipmentPlacement.Unmapped
        }
        return EquipmentPlacement.DirectLeaf(leafTypes.toList())
    }
    // A node with children must not carry a leaf mapping; this is Unmapped, not a walk upward.
    if (node.children.isNotEmpty() && node.id in pinned.typeIdsByLeafId) {
        return EquipmentPlacement.Unmapped
    }
    var currentKey: String? = node.key
    while (currentKey != null) {
        // A parent key missing from the tree ends the walk as Unmapped.
        val current = tree.node(currentKey) ?: return EquipmentPlacement.Unmapped
        val declaredType = pinned.typeIdsByItemId[current.id]
        // The nearest item mapping decides: if it is invalid, outer ancestors are not tried.
        if (declaredType != null) {
            if (!validEquipmentTypeIds(declaredType, pinned)) return EquipmentPlacement.Unmapped
            return EquipmentPlacement.Item(current.key, current.id, declaredType.toList())
        }
        currentKey = tree.parentId(current.key)
    }
    return EquipmentPlacement.Unmapped
}

/** Starts at an ITEM rather than resolving descendants back up to that ITEM. */
internal fun equipmentItemStageAnchor(
    tree: ProblemTree,
    pinned: PinnedEquipmentCatalog,
    itemRouteKey: String,
): EquipmentPlacement.Item? {
    val item = tree.node(itemRouteKey) ?: return null
    val declaredType = pinned.typeIdsByItemId[item.id] ?: return null
    if (!validEquipmentTypeIds(declaredType, pinned)) return null
    return EquipmentPlacement.Item(item.key, item.id, declaredType.toList())
}

/**
 * Valid when non-empty unless allowed, free of duplicates such as [a, a], and every id known in
 * typesById.
 */
private fun validEquipmentTypeIds(
    typeIds: List<String>,
    pinned: PinnedEquipmentCatalog,
    allowEmpty: Boolean = false,
): Boolean =
    (allowEmpty || typeIds.isNotEmpty()) && typeIds.distinct().size == typeIds.size &&
        typeIds.all { it in pinned.typesById }
