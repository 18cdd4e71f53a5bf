package om.tikram.app.data.repo

import kotlinx.coroutines.flow.StateFlow

import om.tikram.app.data.model.Consent
import om.tikram.app.data.model.DeviceReplacement
import om.tikram.app.data.model.DeviceStatus
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.OtpSent
import om.tikram.app.data.model.Session
import om.tikram.app.data.model.StaffPhoneApproval
import om.tikram.app.data.msg.AccountSwitchState
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.session.PinUnlockLimiter

/** Drives sign-in and shell bootstrap. */
interface SessionRepository {
    /**
     * Always holds a current snapshot, so a new collector gets the latest SessionState at once
     * rather than waiting for the next sign-in change.
     */
    val state: StateFlow<SessionState>

    /** Sends a one-time code to [phone]. */
    suspend fun requestOtp(phone: String): OtpSent

    /** Verifies the code and obtains the session for [app]. The returned
     *  [Session] tells us where to route next. */
    suspend fun verifyOtp(phone: String, code: String, app: String): Session

    /** Clears the stored token and any client auth state. */
    suspend fun signOut()

    /** Signs out only when [expectedOwner]+[expectedGeneration] still match the
     *  live session. Returns the new generation; null = stale request. */
    suspend fun signOutIfCurrent(
        expectedOwner: String?,
        expectedGeneration: Long,
        onRevoked: () -> Unit = {},
    ): Long?

    /** Fresh `me` and resolved next-surface. */
    suspend fun refreshMe(): Me

    /** Persists a consent decision. */
    @Throws(AuthIdentityChangedException::class)
    suspend fun setConsent(kind: String, given: Boolean, version: String): Consent

    /** Persists profile fields; returns the updated [Me]. */
    suspend fun updateMe(name: String? = null, language: String? = null): Me

    /** Sets the local unlock PIN. */
    suspend fun setPin(pin: String)

    /** Verifies [pin] against the stored PIN. Returns false for a wrong PIN. */
    suspend fun checkPin(pin: String): Boolean

    /** Unlock-limiter status; the default is an unlocked limiter with no
     *  failed attempts. */
    fun pinUnlockStatus(): PinUnlockLimiter.Status = PinUnlockLimiter.Status(0, 0, false)

    /** Account-switch state; the default never switches. */
    val accountSwitchState: StateFlow<AccountSwitchState> get() = noAccountSwitch

    /** Owner of feedback given before sign-in, if any. */
    fun preAuthFeedbackOwner(): Pair<String, Long>? = null

    /** Stores a tester code entered before sign-in. */
    fun setPendingTesterCode(code: String) {}

    /** Marks the device replacement [id] as done. */
    fun completeDeviceReplacement(id: String) = Unit

    /** Id of a device replacement still pending, if any. */
    fun pendingDeviceReplacementId(): String? = null

    /** Requests a device replacement for [app]. */
    suspend fun requestDeviceReplacement(app: String): DeviceReplacement

    /** Replacement status by opaque id. */
    suspend fun deviceReplacement(id: String): DeviceReplacement

    /**
     * The default answers with no approvals, so a session without this capability shows an empty
     * list instead of failing.
     */
    suspend fun staffPhoneApprovals(): List<StaffPhoneApproval> = emptyList()

    /**
     * Unlike the neutral defaults around it, this default throws UnsupportedOperationException,
     * not a TikramApiException, so a caller catching only API errors will not catch it.
     */
    suspend fun decideDeviceReplacement(
        id: String,
        allow: Boolean,
    ): DeviceReplacement = throw UnsupportedOperationException(
        "device replacement decide is not on this session",
    )

    /** Binds the device to the current session for [app]. */
    suspend fun registerDevice(app: String): DeviceStatus
}
