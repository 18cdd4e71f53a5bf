package om.tikram.app.data.api

import java.io.IOException
import java.util.UUID

/**
 * [TikramApi] backed by in-memory fixtures, so every screen can be walked
 * end to end without a backend. It behaves like the contract:
 *  - OTP is rate-limited and locks after 5 wrong codes;
 *  - the demo account already has a WhatsApp history;
 *  - creating a home is idempotent on the key.
 *
 * Test seams: [offline] drops every call with an [IOException],
 * [clock] makes the OTP clocks deterministic.
 */
class DevTikramApi(
    private val clock: () -> Long = { System.currentTimeMillis() },
    var offline: Boolean = false,
    /** Set to null to make the demo number a brand-new one with no history. */
    var whatsAppHistory: WhatsAppSummary? = DEMO_WHATSAPP,
) : TikramApi {

    private var me: Me = Me(
        id = "u-demo",
        phone = null,
        name = null,
        language = null,
        hasHome = false,
    )

    private val homes = mutableMapOf<String, Home>()
    private val linkCodes = mutableMapOf(DEMO_LINK_CODE to false) // code -> used
    private val sends = mutableMapOf<String, MutableList<Long>>() // phone -> send times (ms)
    private val wrong = mutableMapOf<String, Int>()
    private val lockedUntil = mutableMapOf<String, Long>()

    // Every call passes through this first, so an offline call fails before it reads or changes
    // any state.
    private fun gate() {
        if (offline) throw IOException("offline")
    }

    override suspend fun sendOtp(body: OtpRequest): OtpSent {
        gate()
        if (!body.phone.matches(Regex("^\\+968[79]\\d{7}$"))) {
            throw TikramApiException("invalid_phone", 422, "Not an Omani mobile number", field = "phone")
        }
        val now = clock()
        val slot = sends.getOrPut(body.phone) { mutableListOf() }
        // Sliding ten-minute window. A send exactly 600,000 ms old is still counted. With a limit
        // of 3, sends at 0, 1 and 2 minutes block a fourth until just after minute 10.
        slot.removeAll { it < now - 10 * 60_000 }
        if (slot.size >= SENDS_PER_TEN_MINUTES) {
            throw TikramApiException("rate_limited", 429, "Too many codes sent")
        }
        // Only accepted sends are recorded, so rejected attempts do not extend the window.
        slot += now
        return OtpSent(RESEND_AFTER_S)
    }

    override suspend fun verifyOtp(body: VerifyRequest): Tokens {
        gate()
        val now = clock()
        // The lock is checked before the code, so even the right code is refused while locked. An
        // expired entry stays in the map and is simply ignored.
        lockedUntil[body.phone]?.let { until ->
            if (now < until) {
                throw TikramApiException("otp_locked", 429, "Locked for ${(until - now) / 1000} s")
            }
        }
        if (body.code != DEMO_OTP) {
            val count = (wrong[body.phone] ?: 0) + 1
            wrong[body.phone] = count
            if (count >= WRONG_BEFORE_LOCK) {
                // The counter resets when the lock starts, so another 5 wrong codes are needed to
                // lock again. The 5th wrong code returns otp_locked, not otp_wrong.
                wrong[body.phone] = 0
                lockedUntil[body.phone] = now + 10 * 60_000
                throw TikramApiException("otp_locked", 429, "Locked for 600 s")
            }
            throw TikramApiException("otp_wrong", 400, "Wrong code", field = "code")
        }
        // Only the wrong-code count is cleared. A passed lock entry is left in place.
        wrong.remove(body.phone)
        me = me.copy(phone = body.phone)
        return tokens()
    }

    override suspend fun link(body: LinkRequest): Tokens {
        gate()
        val used = linkCodes[body.code]
            ?: throw TikramApiException("link_invalid", 404, "Unknown link")
        if (used) throw TikramApiException("link_used", 409, "Link already used")
        linkCodes[body.code] = true
        // Always signs in as this fixed number. An existing name is kept, and "Salim" is used only
        // when none is set.
        me = me.copy(phone = "+96891234567", name = me.name ?: "Salim")
        return tokens()
    }

    // The body is ignored. Any refresh succeeds with new tokens.
    override suspend fun refresh(body: RefreshRequest): Tokens {
        gate()
        return tokens()
    }

    override suspend fun me(): Me {
        gate()
        return me
    }

    override suspend fun patchMe(body: MePatch): Me {
        gate()
        // A null field keeps its current value, so a patch cannot clear name or language.
        me = me.copy(name = body.name ?: me.name, language = body.language ?: me.language)
        return me
    }

    override suspend fun whatsAppSummary(): WhatsAppSummary {
        gate()
        return whatsAppHistory
            ?: throw TikramApiException("not_found", 404, "No WhatsApp history")
    }

    override suspend fun createHome(idempotencyKey: String, body: HomeCreate): Home {
        gate()
        // Same key, same home. No duplicate on retry.
        homes[idempotencyKey]?.let { return it }
        val home = Home(
            id = "h-${UUID.randomUUID().toString().take(8)}",
            type = body.type,
            area = body.area,
            assetCount = body.assets.sumOf { it.count },
        )
        homes[idempotencyKey] = home
        me = me.copy(hasHome = true)
        return home
    }

    // New random tokens on every call. firstRun stays true until a name is set, and
    // hasWhatsAppHistory follows whatsAppHistory as it is at call time.
    private fun tokens() = Tokens(
        accessToken = "dev.access.${UUID.randomUUID().toString().take(8)}",
        refreshToken = "dev.refresh.${UUID.randomUUID().toString().take(8)}",
        expiresIn = 900,
        firstRun = me.name == null,
        hasWhatsAppHistory = whatsAppHistory != null,
        hasHome = me.hasHome,
    )

    companion object {
        const val DEMO_OTP = "123456"
        const val DEMO_LINK_CODE = "TIKRAM-DEMO"
        const val DEMO_WHATSAPP_NAME = "Salim"
        const val RESEND_AFTER_S = 30
        const val SENDS_PER_TEN_MINUTES = 3
        const val TEN_MINUTES = 600000L
        const val WRONG_BEFORE_LOCK = 5

        val DEMO_WHATSAPP = WhatsAppSummary(
            completedJobs = 3,
            photos = 5,
            conversations = 1,
            lastMessages = listOf(
                WhatsAppMessage(
                    from = "customer",
                    at = "2026-09-23T10:02:00Z",
                    text = "مكيف المجلس ينزّل ماي، يقطر على السجاد من الصبح",
                ),
                WhatsAppMessage(
                    from = "tikram",
                    at = "2026-09-23T10:03:00Z",
                    text = "تكرم عينك. تم الحجز مع فني معتمد الساعة 4–6.",
                ),
            ),
        )
    }
}
