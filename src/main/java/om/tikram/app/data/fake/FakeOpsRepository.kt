package om.tikram.app.data.fake

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport
import om.tikram.app.data.repo.OpsRepository

/**
 * Fake ops console over the walk-through's job: the gas safety event, a concern about the visit
 * and the payout frozen while it is reviewed. The concern's contact number is released until it
 * closes.
 */
internal class FakeOpsRepository(private val backend: FakeTikramBackend) : OpsRepository {

    override suspend fun safetyReports(): List<OpsSafetyReport> = listOf(
        OpsSafetyReport(
            id = FakeFixtures.SAFETY_ID, kind = "safety_event", at = "2026-03-14T06:05:00Z",
            jobReference = "J-10422", jobStatus = null, jobRef = "4821", safetyClass = "gas_smell",
            severity = "urgent", escalated = true, ackChoice = "valve_closed", acknowledgedAt = "2026-03-14T06:06:00Z",
        ),
    )

    override suspend fun concerns(): List<OpsConcern> = listOf(
        OpsConcern(
            id = CONCERN_ID, at = "2026-03-14T09:40:00Z", jobReference = "J-10422", category = "quality",
            danger = false, contactBlocked = false, categoryBlocked = false,
            documentDueAt = "2026-03-15T09:40:00Z", aiReviewStatus = "pending", jobRef = "4821",
            closed = backend.opsConcernClosed,
        ),
    )

    override suspend fun frozenPayouts(): List<OpsFrozenPayout> = listOf(
        OpsFrozenPayout(
            paymentIntentId = FakeFixtures.INTENT_ID, paymentReference = "PAY-4821", jobReference = "J-10422",
            capturedBaisa = 25_000L, netBaisa = 22_500L, frozenAt = "2026-03-14T09:41:00Z",
            frozenReason = "concern_open", holdUntilOn = "2026-03-21", jobRef = "4821",
        ),
    )

    /** A closed case no longer releases the number, as the server's 409 `case_closed` says. */
    override suspend fun concernContact(concernId: String): OpsCaseContact {
        if (concernId != CONCERN_ID) throw TikramApiException("not_found", 404, "No concern $concernId")
        if (backend.opsConcernClosed) throw TikramApiException("case_closed", 409, "The case is closed")
        return OpsCaseContact(caseKind = "concern", caseId = concernId, phone = FakeFixtures.SALIM_PHONE, openUntil = "2026-03-15T09:40:00Z")
    }

    companion object {
        const val CONCERN_ID = "concern-4821"
    }
}
