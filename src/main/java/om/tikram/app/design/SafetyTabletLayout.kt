package om.tikram.app.design

/**
 * Whether the safety sheet is laid out as one column or as two panes.
 */
enum class SafetyTabletLayout {
    /**
     * Steps stacked in a single column.
     */
    Column,
    /**
     * Sheet split into two panes.
     */
    TwoPane,
}
