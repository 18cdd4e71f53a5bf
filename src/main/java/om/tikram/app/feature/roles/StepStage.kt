/*
 * Three step states; declaration order gives ordinals Done 0, Current 1, Pending 2.
 */
package om.tikram.app.feature.roles

enum class StepStage {
    Done,
    Current,
    Pending,
}
