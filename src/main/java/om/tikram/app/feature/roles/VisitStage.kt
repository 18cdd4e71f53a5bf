/*
 * Declaration order fixes each stage's ordinal, so reordering entries changes comparisons.
 */
package om.tikram.app.feature.roles

/** Ordered visit states. */
enum class VisitStage {
    Requested,
    Confirmed,
    OnTheWay,
    AtTheDoor,
    InProgress,
    Done,
}
