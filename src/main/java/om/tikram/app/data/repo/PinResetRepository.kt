package om.tikram.app.data.repo

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.PinReset
import om.tikram.app.data.model.PinResetApproval
import om.tikram.app.data.model.PinResetGrant

/** Self-serve PIN reset. */
interface PinResetRepository {
  suspend fun start(): PinReset
  suspend fun get(id: String): PinReset
  suspend fun resendPhoneCode(id: String): PinReset
  suspend fun verifyPhone(id: String, code: String): PinReset
  suspend fun sendEmailCode(id: String): PinReset
  suspend fun verifyEmail(id: String, code: String): PinReset
  suspend fun cancel(id: String): PinReset

  /** Complete the reset with [newPin]. */
  @Throws(TikramApiException::class)
  suspend fun complete(reset: PinReset, newPin: String): PinResetGrant

  /** Acknowledge a reset; not available unless an implementation overrides it. */
  suspend fun acknowledge(id: String): PinReset =
    throw TikramApiException(
      "not_found", 404, "PIN reset is not available",
    )

  /** PIN-recovery approvals owed by the signed-in account. */
  suspend fun approvals(): List<PinResetApproval>

  /** Approve or deny one PIN-recovery approval as the signed-in account. */
  suspend fun decide(id: String, approve: Boolean): PinReset

  /** Lock by id; not available unless an implementation overrides it. */
  suspend fun lock(id: String): String =
    throw TikramApiException("not_found", 404, "Lock is not available")

  /** Stand-in used when PIN reset is not available. */
  object Unavailable : PinResetRepository {
    // acknowledge and lock are not overridden here, so they fail through the interface defaults;
    // acknowledge uses this same 404 and message.
    private fun missing(): Nothing = throw TikramApiException(
      "not_found", 404, "PIN reset is not available",
    )

    override suspend fun start(): PinReset = missing()
    override suspend fun get(id: String): PinReset = missing()
    override suspend fun resendPhoneCode(id: String): PinReset = missing()
    override suspend fun verifyPhone(id: String, code: String): PinReset = missing()
    override suspend fun sendEmailCode(id: String): PinReset = missing()
    override suspend fun verifyEmail(id: String, code: String): PinReset = missing()
    override suspend fun cancel(id: String): PinReset = missing()
    // Fails before newPin is used, so the PIN never leaves this call.
    override suspend fun complete(reset: PinReset, newPin: String): PinResetGrant = missing()
    // This is the only read that does not throw: it answers an empty list, so screens listing owed
    // approvals show none instead of failing.
    override suspend fun approvals(): List<PinResetApproval> = emptyList()
    override suspend fun decide(id: String, approve: Boolean): PinReset = missing()
  }
}
