/*
 * Pairs a location selection with a job spec, reading the gate from that spec on each access.
 */
package om.tikram.app.data.model

data class JobLocationResult(
    val selection: JobLocationSelection,
    val jobSpec: JobSpec,
) {
    val gate: JobLocationGate? get() = jobSpec.locationGate
}
