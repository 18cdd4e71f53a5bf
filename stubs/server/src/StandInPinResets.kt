/*
 * Stand-in for the app's server (not the real one): self-service PIN resets as the stand-in keeps
 * them while it runs, and the rules their steps follow. A signed-in user's reset is proved by a
 * code to the phone, then by a code "emailed" as its second factor; once approved it completes
 * with the phone's signature over a challenge, which hands out fresh tokens and leaves an alert on
 * the profile until the user says it was them or locks the account. Nothing is kept past the process.
 */
package om.tikram.standin

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.standin.StandInAccounts.Code
import om.tikram.standin.StandInAccounts.User

/** How long a reset stays open from its start, in seconds. */
private const val RESET_EXPIRES_S = 900

/** How long after approval some actions (payments among them) stay limited, in seconds; the new PIN is set meanwhile. */
private const val COOLING_OFF_S = 72 * 3600

private const val STARTED = "started"
private const val FACTOR_PENDING = "factor_pending"
private const val APPROVED = "approved"
private const val COMPLETED = "completed"

/** The factors a code goes to, and the status a reset waits for each in. */
private val CODE_STATUS = mapOf("phone" to STARTED, "email" to FACTOR_PENDING)

class StandInPinResets(
    private val accounts: StandInAccounts,
    private val log: (String) -> Unit,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    class Reset(val id: String, val user: User, val device: StandInAccounts.Device, val expiresAtMs: Long) {
        var status = STARTED
        /** The code last sent to each factor, until it is used. */
        val codes = HashMap<String, Code>()
        var coolingOffUntil: String? = null
        /** The challenge last handed out, which completion must sign. */
        var challenge: String? = null
        /** Its codes were got wrong too often: only cancelling is left, until it expires. */
        var limited = false
    }

    private val random = SecureRandom()
    private val resets = HashMap<String, Reset>()

    /** Starts a reset for [user] on its registered phone, which takes the place of one still open. */
    @Synchronized
    fun start(user: User): CmfObject {
        val device = user.devices.values.firstOrNull()
            ?: throw Refusal(409, "pin_reset_wrong_device", "No phone is registered to this account")
        resets.values.filter { it.user === user && open(it) }.forEach { it.status = "cancelled" }
        val reset = Reset(UUID.randomUUID().toString(), user, device, nowMs() + RESET_EXPIRES_S * 1000L)
        resets[reset.id] = reset
        send(reset, "phone")
        return answer(reset)
    }

    @Synchronized
    fun get(user: User, id: String): CmfObject = answer(own(user, id))

    /** Sends the code of [factor] again, once the wait since the last one is over. */
    @Synchronized
    fun sendCode(user: User, id: String, factor: String): CmfObject {
        val reset = step(user, id, CODE_STATUS.getValue(factor))
        send(reset, factor)
        return answer(reset)
    }

    /**
     * Checks [code] for [factor]: a wrong one is counted, and the last wrong one stops the reset.
     * The phone's moves the reset on to its second factor; the e-mail's approves it.
     */
    @Synchronized
    fun verify(user: User, id: String, factor: String, code: String): CmfObject {
        val reset = step(user, id, CODE_STATUS.getValue(factor))
        val sent = reset.codes[factor] ?: throw Refusal(400, "no_code", "No code was sent")
        sent.check(code, nowMs(), drop = { reset.codes.remove(factor) }) {
            reset.limited = true
            Refusal(429, "pin_reset_limit", "Too many wrong codes")
        }
        if (factor == "phone") {
            reset.status = FACTOR_PENDING
        } else {
            reset.status = APPROVED
            reset.coolingOffUntil = Instant.ofEpochMilli(nowMs() + COOLING_OFF_S * 1000L).toString()
        }
        return answer(reset)
    }

    /** A one-time challenge the completion of an approved reset signs. */
    @Synchronized
    fun challenge(user: User, id: String): CmfObject {
        val reset = step(user, id, APPROVED)
        val challenge = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
        reset.challenge = challenge
        return cmfObject { put("challenge", challenge) }
    }

    /**
     * Completes an approved reset signed over its last challenge: the user's tokens are replaced,
     * and the profile carries the alert until it is acknowledged or locked.
     */
    @Synchronized
    fun complete(user: User, id: String, body: CmfObject): CmfObject {
        val reset = step(user, id, APPROVED)
        // The phone sends the challenge back in plain Base64; its bytes are what must match.
        val signed = body.string("challenge")?.replace('+', '-')?.replace('/', '_')?.trimEnd('=')
        if (reset.challenge == null || signed != reset.challenge) {
            throw Refusal(400, "validation_error", "Unknown challenge", field = "challenge")
        }
        if (body.string("signing_pubkey").isNullOrEmpty() || body.string("sig").isNullOrEmpty()) {
            throw Refusal(400, "validation_error", "The device keys and their signature are required", field = "sig")
        }
        reset.challenge = null
        reset.status = COMPLETED
        user.pinResetAlert = cmfObject {
            put("reset_id", reset.id)
            put("completed_at", Instant.ofEpochMilli(nowMs()).toString())
            put("device_model", reset.device.model)
        }
        return cmfObject {
            put("pin_reset", answer(reset))
            put("tokens", accounts.reissueTokens(user))
            put("device", accounts.deviceStatus(reset.device))
            put("cooling_off_until", reset.coolingOffUntil)
        }
    }

    @Synchronized
    fun cancel(user: User, id: String): CmfObject {
        val reset = own(user, id)
        if (!open(reset)) throw refusedState(reset)
        reset.status = "cancelled"
        return answer(reset)
    }

    /** The completed reset was not the user's: a case for support is opened, and the alert ends. */
    @Synchronized
    fun lock(user: User, id: String): CmfObject {
        alerted(user, id)
        return cmfObject { put("case_id", "TK-" + (100000 + random.nextInt(900000))) }
    }

    /** The completed reset was the user's own: the alert ends. */
    @Synchronized
    fun acknowledge(user: User, id: String): CmfObject = answer(alerted(user, id))

    // The user's completed reset whose alert the profile still carries, which it then no longer does.
    private fun alerted(user: User, id: String): Reset {
        val reset = own(user, id)
        if (reset.status != COMPLETED || user.pinResetAlert?.string("reset_id") != id) throw refusedState(reset)
        user.pinResetAlert = null
        return reset
    }

    // The user's own reset in [status]; another user's is not found, as one that never was.
    private fun step(user: User, id: String, status: String): Reset {
        val reset = own(user, id)
        if (reset.limited && open(reset)) throw Refusal(429, "pin_reset_limit", "Too many wrong codes")
        if (reset.status != status) throw refusedState(reset, status)
        return reset
    }

    // An open reset past its time has expired.
    private fun own(user: User, id: String): Reset {
        val reset = resets[id]?.takeIf { it.user === user } ?: throw Refusal(404, "not_found", "No PIN reset $id")
        if (open(reset) && nowMs() > reset.expiresAtMs) reset.status = "expired"
        return reset
    }

    private fun open(reset: Reset) = reset.status == STARTED || reset.status == FACTOR_PENDING || reset.status == APPROVED

    // A step out of order names what is missing; one on an ended reset says how it ended.
    private fun refusedState(reset: Reset, wanted: String? = null): Refusal = when {
        reset.status == "expired" -> Refusal(410, "pin_reset_expired", "The reset has expired")
        reset.status == COMPLETED && wanted != null -> Refusal(409, "pin_reset_used", "The reset is already used")
        reset.status == STARTED && wanted == FACTOR_PENDING -> Refusal(409, "phone_not_verified", "Prove the phone first")
        open(reset) && wanted == APPROVED -> Refusal(409, "second_factor_required", "Prove the second factor first")
        else -> Refusal(409, "invalid_state", "The reset is ${reset.status}")
    }

    // Sends a factor's code as sign-in codes are sent: written to the log.
    private fun send(reset: Reset, factor: String) {
        reset.codes[factor]?.refuseResend(nowMs())
        val code = accounts.newCode()
        reset.codes[factor] = Code(code, nowMs())
        val to = if (factor == "phone") "SMS to ${reset.user.phone}" else "e-mail to the account of ${reset.user.phone}"
        log("stand-in $to: your Tikram PIN reset code is $code")
    }

    private fun answer(reset: Reset): CmfObject {
        val sent = reset.codes[if (reset.status == STARTED) "phone" else "email"]?.takeIf { open(reset) }
        val elapsedS = sent?.let { ((nowMs() - it.sentAtMs) / 1000).toInt() }
        return cmfObject {
            put("id", reset.id)
            put("status", reset.status)
            put("second_factor", "email")
            put("device_id", reset.device.id)
            put("expires_at", Instant.ofEpochMilli(reset.expiresAtMs).toString())
            put("resend_after_s", elapsedS?.let { (CODE_RESEND_S - it).coerceAtLeast(0) })
            put("code_expires_in_s", elapsedS?.let { (CODE_EXPIRES_S - it).coerceAtLeast(0) })
            put("cooling_off_until", reset.coolingOffUntil)
        }
    }
}
