/*
 * Saves the final job location to the backend and commits it to the model only when the returned
 * projection echoes the request. A scope that is no longer current drops the result, and an
 * unverified projection records an error with gate Unknown. A verified projection stores the gate
 * and spec version, remembers the home for the household, clears describe carry and retries.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.JobLocationGate
import om.tikram.app.data.model.JobLocationSelection

internal class ConfirmFinalJobLocationStep(
    private val model: FlowModel,
    private val requestScope: FinalLocationRequestScope,
    private val version: Int,
    private val homeId: String,
    private val roomId: String?,
    private val clientRequestId: String,
) {

    suspend operator fun invoke() {
        val result = model.backend.ask.saveJobLocation(
            requestScope.specId,
            version,
            homeId,
            roomId,
            clientRequestId,
        )
        // This check runs after the suspending save, so a reply to a superseded scope leaves the
        // model untouched.
        if (!model.finalLocationScopeCurrent(requestScope)) {
            return
        }
        val projection = result.jobSpec
        // For example, saving version 3 passes if the projection reports version 3 or 4 with a
        // known gate. It fails on version 2 or a null gate.
        val verified = result.selection.equals(
            JobLocationSelection(homeId, roomId, clientRequestId, version),
        ) &&
            projection.id == requestScope.specId &&
            projection.householdId == requestScope.householdId &&
            projection.homeId == homeId &&
            projection.roomId == roomId &&
            projection.version != null &&
            projection.version >= version &&
            projection.locationGate != null &&
            projection.locationGate != JobLocationGate.Unknown
        if (!verified) {
            model.finalJobLocation = model.finalJobLocation.copy(
                saving = false,
                errorCode = "location_projection_unverified",
                gate = JobLocationGate.Unknown,
                committed = false,
            )
            return
        }
        val gate = requireNotNull(projection.locationGate)
        model.finalLocationLastHomeByHousehold[requestScope.householdId] = homeId
        model.finalJobLocation = model.finalJobLocation.copy(
            saving = false,
            errorCode = null,
            observedSpecVersion = projection.version,
            gate = gate,
            committed = true,
            clientRequestId = clientRequestId,
        )
        model.clearDescribeCarryAfterLocationConfirmed()
        model.retry()
    }
}
