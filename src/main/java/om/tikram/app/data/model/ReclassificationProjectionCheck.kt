package om.tikram.app.data.model

/** Result of the reclassification projection check. */
enum class ReclassificationProjectionCheck {
    /** Absent/invalid/mismatched source data remains UNKNOWN. */
    UNKNOWN,
    /** Thread and CMF source rows are internally consistent. */
    STRUCTURALLY_CONSISTENT_INERT,
}
