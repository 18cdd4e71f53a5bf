package om.tikram.app.flow

import om.tikram.app.data.model.TechnicianCard

/** A scope-resolved technician roster. */
data class ProTechnicianSelection(
    val state: ProTechnicianRosterState,
    val technicians: List<TechnicianCard> = emptyList(),
) {
    /**
     * Returns the technician at [index] wrapped into the roster, or null when
     * the roster is empty.
     */
    fun selected(index: Int): TechnicianCard? =
        technicians.getOrNull(technicians.modOrZero(index))

    /**
     * Kotlin's mod is never negative, so index -1 on a three-card roster picks card 2; an empty
     * roster uses 0.
     */
    private fun List<TechnicianCard>.modOrZero(index: Int): Int =
        if (isEmpty()) 0 else index.mod(size)
}
