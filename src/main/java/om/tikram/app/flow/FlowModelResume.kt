/*
 * Finishes a saved-job resume. It fetches the saved job once and drops the result if a newer
 * resume started or if the active context, job or round changed. Otherwise it updates the model's
 * job state and opens the route from JobStates.resumeRoute.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException

import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobRef
import om.tikram.app.data.session.FlowIds

/** Recheck the saved job before opening its resume route. */
internal class FlowModelResume(
    private val saved: FlowIds,
    private val generation: Int,
    private val model: FlowModel,
    private val contextKey: String,
    private val open: (String) -> Unit,
) {
    suspend fun run() {
        // Any failure other than cancellation counts as no job, while cancellation is rethrown so
        // the coroutine still stops.
        val job: Job? = try {
            saved.jobId?.let { model.backend.jobs.jobNow(it) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }

        // A newer resume owns resuming and resumeJob, so this stale run leaves them alone.
        if (generation != model.resumeGeneration) return
        if (
            model.backend.contexts.active.value?.key != contextKey ||
            model.jobId != saved.jobId ||
            model.roundId != saved.roundId
        ) {
            model.resuming = false
            model.resumeJob = null
            return
        }

        model.resumeJob = null
        val target = JobStates.resumeRoute(saved, job)
        if (job != null) {
            model.jobRef = JobRef.read(job.jobRef)
            if (job.status in JobStates.FINISHED) {
                model.forgetJob()
            } else {
                model.followed = JobStates.stateKey(job.status, model.isVerified(job))
            }
        } else if (saved.jobId != null) {
            model.noteJobRef(null)
        }
        // resuming is cleared before open runs, on every path that reaches here.
        model.resuming = false
        if (target != null) {
            open(target)
        }
    }
}
