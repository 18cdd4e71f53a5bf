/*
 * Answers PollSource queries by calling TikramService and unwrapping each response's value, or its
 * items list for the job and invitation listings. Only thread selection and message wait time add
 * logic beyond the service call.
 */
package om.tikram.app.events

import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.MessagePage
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.net.TikramService

/** [PollSource] over [TikramService]. Keeps only the values of the
 *  Fetched results. */
class ServicePollSource(private val service: TikramService) : PollSource {
  /**
   * Picks the first thread whose kind is "household" and otherwise the first thread of any kind;
   * an empty list yields null.
   */
  override suspend fun householdThread(): ChatThread? =
    service.threads().let { ts -> ts.firstOrNull { it.kind == "household" } ?: ts.firstOrNull() }

  /**
   * A null afterSeq sends a wait of 0, so waitS is passed through only when continuing from a
   * known sequence.
   */
  override suspend fun messages(threadId: String, afterSeq: Long?, waitS: Int): MessagePage =
    service.messages(threadId, afterSeq, if (afterSeq == null) 0 else waitS)

  override suspend fun activeJobs(): List<Job> = service.jobs("active").value.items

  override suspend fun job(id: String): Job = service.job(id).value

  override suspend fun changeOrders(jobId: String): List<ChangeOrder> = service.changeOrders(jobId).value

  override suspend fun inviteRound(id: String): InviteRound = service.inviteRound(id).value

  override suspend fun paymentIntent(id: String): PaymentIntent = service.paymentIntent(id).value

  override suspend fun invitations(): List<LeadView> = service.invitations().value.items

  override suspend fun earnings(): ProEarnings = service.earnings(null).value
}
