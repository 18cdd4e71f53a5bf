package om.tikram.app.events

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.ProEarnings

/**
 * Immutable snapshot of the observed context, jobs, invite round, payment
 * intents, leads and earnings.
 */
data class WatchSnapshot(
  val contextKey: String? = null,
  val contextKind: String? = null,

  val jobs: Map<String, Job> = emptyMap(),

  val round: InviteRound? = null,
  val intents: Map<String, PaymentIntent> = emptyMap(),

  val leads: List<LeadView>? = null,
  val earnings: ProEarnings? = null,

  val doneAt: Map<String, Long> = emptyMap(),

  val missing: Set<String> = emptySet(),
)
