package om.tikram.app.flow

import om.tikram.app.data.model.InviteRound

/** The invite-round history for a job — empty until a job exists. */
internal class LoadJobRoundHistory(private val jobId: String?, private val model: FlowModel) {
    /**
     * Without a job id the backend is never called and the list is empty.
     */
    suspend operator fun invoke(): List<InviteRound> =
        if (jobId == null) emptyList() else model.backend.matching.jobInviteRounds(jobId)
}
