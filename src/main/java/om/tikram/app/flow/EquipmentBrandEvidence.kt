/*
 * Names what backs a brand choice: current evidence, past evidence, or both.
 */
package om.tikram.app.flow

enum class EquipmentBrandEvidence {
    CURRENT,
    PAST,
    BOTH,
}
