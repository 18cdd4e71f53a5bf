/*
 * Holds equipment research types by id, and maps item and leaf ids to lists of type ids.
 */
package om.tikram.app.flow

data class PinnedEquipmentCatalog(
        val source: String,
        val sourceCommit: String,
        val typeIdsByItemId: Map<String, List<String>>,
        val typeIdsByLeafId: Map<String, List<String>>,
        val typesById: Map<String, EquipmentResearchType>
)
