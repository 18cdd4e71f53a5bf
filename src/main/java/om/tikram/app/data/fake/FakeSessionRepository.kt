/*
 * Serves the sign-in flow from the shared in-memory backend: OTP request and check, PIN, device
 * registration and replacement, profile and consent edits, and sign-out. Each method reads or
 * changes fields on the backend and publishes session changes by replacing sessionState.value. The
 * next field moves from "register_device" after a correct code, to "name" after device
 * registration, to "home" after updateMe. Test switches on the backend inject failures.
 */
package om.tikram.app.data.fake

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.Consent
import om.tikram.app.data.model.DeviceReplacement
import om.tikram.app.data.model.DeviceStatus
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.OtpSent
import om.tikram.app.data.model.Session
import om.tikram.app.data.model.Tokens
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState

/** In-memory [SessionRepository] that reads and writes the state held by [FakeTikramBackend]. */
internal class FakeSessionRepository(private val backend: FakeTikramBackend) : SessionRepository {
    /**
     * A read-only view of backend.sessionState, so every write below reaches collectors of state.
     */
    override val state: StateFlow<SessionState> = backend.sessionState.asStateFlow()

    override suspend fun requestOtp(phone: String): OtpSent {
        backend.refuseIfClientTooOld()
        // Accepts +968, then 7 or 9, then seven more digits; +96890000302 passes. Anything else
        // fails with 422 on field "phone".
        if (!Regex("^\\+968[79]\\d{7}$").matches(phone)) throw TikramApiException(
            "invalid_phone", 422, "Not an Omani mobile number", field = "phone",
        )
        // Runs after the version and format checks, so a locked but well-formed number gets 429
        // here.
        backend.refuseIfOtpLocked(phone)
        return OtpSent(resendAfterS = 30, expiresInS = 300, channel = "sms")
    }

    override suspend fun verifyOtp(phone: String, code: String, app: String): Session {
        backend.refuseIfOtpLocked(phone)
        // Wrong codes since the last success; an absent entry counts as zero.
        val wrong = backend.wrongByPhone[phone] ?: 0
        val fx = backend.f
        if (code != "123456") {
            val attempts = wrong + 1
            backend.wrongByPhone[phone] = attempts
            // Every 5th wrong code locks the phone.
            if (attempts % 5 == 0) {
                // For example, the 5th wrong code gives otpLockRetry(5) = 60 s and the 10th gives
                // 120 s. The counter is not reset by a lock, so after it expires the next wrong
                // code is the 6th.
                val retrySeconds = backend.otpLockRetry(attempts)
                backend.otpLockedUntilMs[phone] = backend.nowMs() + retrySeconds * 1_000L
                throw TikramApiException(
                    "otp_locked", 429, "Locked", details = cmfObject { put("retry_after_s", retrySeconds) },
                )
            }
            // The count restarts in each group of five: 1 wrong leaves 4, and 6 wrong also leaves
            // 4.
            throw TikramApiException(
                "otp_wrong", 400, "Wrong code", field = "code",
                details = cmfObject { put("attempts_left", 5 - attempts % 5) },
            )
        }
        // A correct code clears the counter and any lock, so the next mistake counts from one.
        backend.wrongByPhone.remove(phone)
        backend.otpLockedUntilMs.remove(phone)
        // The fixed number or the partner app picks the joseph fixtures; every other number gets
        // the salim fixtures.
        val joseph = phone == "+96890000302" || app == "partner"
        val contexts = listOf(if (joseph) fx.josephContext else fx.salimContext)
        backend.name = if (joseph) "Joseph M." else "Salim"
        backend.contextList.value = contexts
        // contextList is set before fx.me and currentMe read it.
        backend.activeContext.value = contexts.first()
        val userId = if (joseph) "user-joseph" else "user-salim"
        val me = backend.withConsents(fx.me(backend.name, contexts, userId))
        // Each sign-in and sign-out bumps the generation, which signOutIfCurrent compares.
        val authGeneration = backend.sessionState.value.authGeneration + 1
        // deviceRegistered starts false; hasPin is true only if a PIN was set after the last
        // sign-out.
        backend.sessionState.value = SessionState(
            true, userId, me, "register_device", false, backend.pin != null, app, userId, authGeneration,
        )
        val tokens = Tokens("fake.access", "fake.refresh", 900)
        // Tokens are kept only when a sessionStore was given; signOut clears them.
        backend.sessionStore?.apply { accessToken = tokens.accessToken; refreshToken = tokens.refreshToken }
        return Session(tokens, userId,
            firstRun = false, deviceState = null, hasWhatsAppHistory = false,
            households = me.households, contexts = contexts, next = "register_device")
    }

    override suspend fun setPin(pin: String) {
        backend.pin = pin
        backend.sessionState.value = backend.sessionState.value.copy(hasPin = true)
    }

    /**
     * False while no PIN is set, because a String never equals null.
     */
    override suspend fun checkPin(pin: String): Boolean = pin == backend.pin

    override suspend fun registerDevice(app: String): DeviceStatus {
        // A queued refusal fails exactly one call with 409 and is then cleared.
        backend.registerDeviceRefusal?.let { kind ->
            backend.registerDeviceRefusal = null
            throw TikramApiException(kind, 409, "This device id is already registered")
        }
        backend.sessionState.value = backend.sessionState.value.copy(next = "name", deviceRegistered = true)
        return DeviceStatus("fake-device", app, "active", 1, "Fake phone", "2027-09-29T10:00:00Z", "2027-09-29T10:00:00Z")
    }

    override suspend fun requestDeviceReplacement(app: String): DeviceReplacement {
        // Counted before the refusal check, so refused requests are counted too. registerDevice
        // uses the same refusal, and the first call to reach it consumes it.
        backend.replacementRequests += 1
        val refusal = backend.registerDeviceRefusal
        if (refusal != null) {
            backend.registerDeviceRefusal = null
            throw TikramApiException(refusal, 409, "Replacement was refused")
        }
        backend.replacementStatus = "pending"
        backend.pendingReplacementId = "fake-replacement"
        return DeviceReplacement("fake-replacement", backend.replacementStatus)
    }

    override suspend fun deviceReplacement(id: String): DeviceReplacement {
        // Any other id throws IllegalStateException.
        check(id == "fake-replacement")
        // This failure is never cleared, so every read throws until it is reset. Only 403 and 404
        // also drop the pending id.
        backend.replacementReadFailure?.let { status ->
            if (status == 403 || status == 404) backend.pendingReplacementId = null
            throw TikramApiException("replacement_unavailable", status, "Replacement no longer available")
        }
        // A confirmed or recovered replacement counts as a registered device; any status
        // other than pending forgets the pending replacement id.
        if (backend.replacementStatus == "confirmed" || backend.replacementStatus == "recovered") {
            backend.sessionState.value = backend.sessionState.value.copy(deviceRegistered = true)
        } else if (backend.replacementStatus != "pending") {
            backend.pendingReplacementId = null
        }
        return DeviceReplacement(id, backend.replacementStatus)
    }

    override fun pendingDeviceReplacementId(): String? = backend.pendingReplacementId

    override fun completeDeviceReplacement(id: String) {
        // Needs the matching pending id and a registered device, which a confirmed or recovered
        // read sets. Otherwise it throws and keeps the id.
        check(backend.pendingReplacementId == id && backend.sessionState.value.deviceRegistered)
        backend.pendingReplacementId = null
    }

    override suspend fun refreshMe(): Me {
        // Each call uses up one queued failure: with 2 queued, two calls throw 502 and the third
        // returns the profile.
        if (backend.replacementRefreshFailures > 0) {
            backend.replacementRefreshFailures -= 1
            throw TikramApiException("temporary_failure", 502, "Temporary profile refresh failure")
        }
        return backend.currentMe()
    }

    override suspend fun updateMe(name: String?, language: String?): Me {
        name?.let { backend.name = it }
        // A null name keeps the stored name; a null language gives "en".
        val updated = backend.currentMe().copy(language = language ?: "en")
        backend.sessionState.value = backend.sessionState.value.copy(me = updated, next = "home")
        return updated
    }

    override suspend fun setConsent(kind: String, given: Boolean, version: String): Consent {
        backend.consents[kind] = given
        // The result is discarded. The stored consent appears on every later Me built through
        // withConsents.
        backend.currentMe()
        return Consent(kind, given, version, "2027-09-29T10:00:00Z")
    }

    override suspend fun signOut() {
        // Every field except these two falls back to its default.
        backend.sessionState.value = SessionState(
            signedIn = false, authGeneration = backend.sessionState.value.authGeneration + 1,
        )
        backend.sessionStore?.apply { accessToken = null; refreshToken = null }
        backend.contextList.value = emptyList()
        backend.activeContext.value = null
        // Clearing the PIN makes the next login report hasPin as false.
        backend.pin = null
    }

    override suspend fun signOutIfCurrent(
        expectedOwner: String?,
        expectedGeneration: Long,
        onRevoked: () -> Unit,
    ): Long? {
        // Signs out only if the session still belongs to the expected owner and generation.
        val current = backend.sessionState.value
        // A null return means nothing changed and onRevoked was not called.
        if (current.authGeneration != expectedGeneration ||
            current.verifiedUserId != expectedOwner
        ) return null
        signOut()
        onRevoked()
        // The new generation, one past expectedGeneration; for example, 3 gives 4.
        return backend.sessionState.value.authGeneration
    }
}
