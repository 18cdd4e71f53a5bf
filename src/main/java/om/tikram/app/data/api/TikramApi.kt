/*
 * Declares suspending calls for OTP sign-in, account linking, token refresh, profile reads and
 * edits, home creation and a WhatsApp summary.
 */
package om.tikram.app.data.api

interface TikramApi {
    @Throws(TikramApiException::class)
    suspend fun sendOtp(body: OtpRequest): OtpSent

    @Throws(TikramApiException::class)
    suspend fun verifyOtp(body: VerifyRequest): Tokens

    @Throws(TikramApiException::class)
    suspend fun link(body: LinkRequest): Tokens

    suspend fun refresh(body: RefreshRequest): Tokens

    suspend fun me(): Me

    suspend fun patchMe(body: MePatch): Me

    suspend fun createHome(
        idempotencyKey: String,
        body: HomeCreate,
    ): Home

    @Throws(TikramApiException::class)
    suspend fun whatsAppSummary(): WhatsAppSummary
}
