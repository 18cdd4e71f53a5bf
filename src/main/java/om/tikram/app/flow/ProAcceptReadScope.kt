package om.tikram.app.flow

/** The auth generation is an explicit part of the scope. */
internal data class ProAcceptReadScope(
  val invitationId: String?,
  val contextKey: String?,
  val merchantId: String?,
  val role: String?,
  val selectionVersion: Long,
  val signedIn: Boolean,
  val userId: String?,
  val verifiedUserId: String?,
  val authGeneration: Long,
)
