/*
 * Declares the operations-console reads: concerns, frozen payouts, safety reports and one case's
 * contact details. The nested Unavailable object answers every one of these reads by throwing a
 * TikramApiException with code not_found and status 404.
 */
package om.tikram.app.data.repo

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport

/** Operations-console reads (concerns, frozen payouts, safety reports). */
interface OpsRepository {
  suspend fun concerns(): List<OpsConcern>
  suspend fun frozenPayouts(): List<OpsFrozenPayout>
  suspend fun safetyReports(): List<OpsSafetyReport>

  /** Contact details for one case. */
  suspend fun concernContact(concernId: String): OpsCaseContact

  /** Stand-in that answers every read with "not found". */
  object Unavailable : OpsRepository {
    /**
     * Its Nothing return type lets each override below satisfy its own declared return type while
     * only ever throwing.
     */
    private fun missing(): Nothing = throw TikramApiException(
      "not_found", 404, "The ops console is not available",
    )

    override suspend fun safetyReports(): List<OpsSafetyReport> = missing()
    override suspend fun concerns(): List<OpsConcern> = missing()
    override suspend fun frozenPayouts(): List<OpsFrozenPayout> = missing()
    override suspend fun concernContact(concernId: String): OpsCaseContact = missing()
  }
}
