package om.tikram.app.flow

import om.tikram.app.data.model.EquipmentChoice
import om.tikram.app.feature.ask.ProblemTree

/**
 * Stage an assessment corrected from one captured local source.
 */
@Suppress("LongParameterList")
fun stageProblemCorrection(
    tree: ProblemTree,
    path: String,
    fence: ProblemCorrectionFence,
    current: ProblemCorrectionFence,
    source: ProblemCorrectionSource
): ProblemCorrectionDraft? = ProblemCorrectionDraft.stage(
    tree,
    path,
    fence,
    current,
    source
)

/**
 * Only a choice whose type the corrected placement still offers, or an omission
 * on an unchanged placement, carries equipment forward.
 */
fun correctedEquipment(
    previous: EquipmentPlacement,
    previousChoice: EquipmentChoice?,
    previousOmitted: Boolean,
    next: EquipmentPlacement
): CorrectedEquipment? {
    // Only Item and DirectLeaf offer type ids; Unmapped carries nothing.
    val options = when (next) {
        is EquipmentPlacement.Item -> next.typeIds
        is EquipmentPlacement.DirectLeaf -> next.typeIds
        EquipmentPlacement.Unmapped -> return null
    }
    // With no type to choose, neither a choice nor an omission survives.
    if (options.isEmpty()) return null
    // An existing choice decides alone: it is kept only if its type is still offered, and the
    // omission flag is ignored.
    previousChoice?.let { choice ->
        return CorrectedEquipment(choice).takeIf { choice.type in options }
    }
    // An omission is kept only when the placement is equal to the previous one.
    return CorrectedEquipment(null).takeIf { previousOmitted && previous == next }
}
