/*
 * Stand-in for the app's server (not the real one): the state the stand-in server keeps while it
 * runs — users by phone, sign-in codes, sessions, registered devices and requests to replace them,
 * households with their style and homes, business listings and licence statements — and the rules
 * its answers follow (PIN resets are kept beside it, in StandInPinResets). Nothing is kept past the
 * process.
 */
package om.tikram.standin

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import om.tikram.app.data.cmf.CmfInt
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** Tries a sign-in code allows before the number is locked. */
private const val CODE_TRIES = 5

/** How long a code holds, and how long before another may be sent, in seconds. */
internal const val CODE_EXPIRES_S = 300
internal const val CODE_RESEND_S = 30

/** How long a number stays locked after its tries ran out, in seconds. */
private const val LOCK_S = 60

private val OMANI_MOBILE = Regex("""\+968[79]\d{7}""")

private fun retryAfter(seconds: Int) = cmfObject { put("retry_after_s", seconds) }

class StandInAccounts(
    private val log: (String) -> Unit,
    /** The code every send carries, for runs whose steps are written ahead; random when null. */
    private val fixedCode: String? = null,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    class User(val id: String, val phone: String) {
        var name: String? = null
        var language: String? = null
        var theme: String? = null
        val consents = LinkedHashMap<String, CmfObject>()
        val householdIds = mutableListOf<String>()
        val merchantIds = mutableListOf<String>()
        /** The default context, as `kind:id`. */
        var defaultContext: String? = null
        /** The registered device for each app. */
        val devices = HashMap<String, Device>()
        var licences: List<CmfObject> = emptyList()
        /** The alert of a completed PIN reset, until the user says it was them or locks the account. */
        var pinResetAlert: CmfObject? = null
    }

    class Code(val code: String, val sentAtMs: Long, var triesLeft: Int = CODE_TRIES) {
        /** Refuses sending another code while the wait since this one is not over. */
        fun refuseResend(nowMs: Long) {
            val waitS = CODE_RESEND_S - ((nowMs - sentAtMs) / 1000).toInt()
            if (waitS > 0) throw Refusal(429, "rate_limited", "Wait before asking for another code", details = retryAfter(waitS))
        }

        /**
         * Checks [typed] at [nowMs]: an old code is refused, a wrong one is counted and refused, and
         * the last wrong one is refused as [lastTry] says. The code is used up ([drop]) unless it
         * has tries left.
         */
        fun check(typed: String, nowMs: Long, drop: () -> Unit, lastTry: () -> Refusal) {
            if (nowMs - sentAtMs > CODE_EXPIRES_S * 1000L) {
                drop()
                throw Refusal(400, "otp_expired", "The code has expired")
            }
            if (typed != code) {
                triesLeft--
                if (triesLeft <= 0) {
                    drop()
                    throw lastTry()
                }
                throw Refusal(400, "otp_wrong", "Wrong code", field = "code", details = cmfObject { put("attempts_left", triesLeft) })
            }
            drop()
        }
    }

    class Device(val id: String, val userId: String, val app: String, val model: String?, val activatedAt: String)

    /** A request to move a user's app from [old] to the phone [newDeviceId] names. */
    class Replacement(val id: String, val userId: String, val old: Device, val newDeviceId: String)

    class Household(val id: String, val ownerId: String) {
        /** Its homes, as saved. */
        val homes = mutableListOf<CmfObject>()
        /** The saved style, with its version; none until one is saved. */
        var preferences: CmfObject? = null
        var preferencesVersion = 0
    }

    class Merchant(val id: String, val ownerId: String, val tradeName: String, val kind: String, val crNumber: String?)

    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val userByPhone = HashMap<String, String>()
    private val codes = HashMap<String, Code>()
    private val lockedUntil = HashMap<String, Long>()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val challenges = HashMap<String, String>()
    private val devices = HashMap<String, Device>()
    private val replacements = HashMap<String, Replacement>()
    private val households = HashMap<String, Household>()
    private val merchants = HashMap<String, Merchant>()
    /** Merchants by the idempotency key that created them, so a repeat lists nothing twice. */
    private val merchantByKey = HashMap<String, String>()

    // ── Sign-in ──

    /** Sends a code to [phone]: written to the log, as an SMS gateway stand-in would. */
    @Synchronized
    fun sendCode(phone: String): CmfObject {
        if (!OMANI_MOBILE.matches(phone)) throw Refusal(400, "invalid_phone", "Not an Omani mobile number", field = "phone")
        refuseWhileLocked(phone)
        codes[phone]?.refuseResend(nowMs())
        val code = newCode()
        codes[phone] = Code(code, nowMs())
        log("stand-in SMS to $phone: your Tikram code is $code")
        return cmfObject {
            put("resend_after_s", CODE_RESEND_S)
            put("expires_in_s", CODE_EXPIRES_S)
            put("channel", "sms")
        }
    }

    /**
     * Checks [code] for [phone]: a wrong one is counted and refused, the last wrong one locks the
     * number. A right one signs in, making a user with no name for a number new here, and with a
     * household when it signs in to the customer app.
     */
    @Synchronized
    fun verify(phone: String, code: String, app: String): CmfObject {
        refuseWhileLocked(phone)
        val sent = codes[phone] ?: throw Refusal(400, "no_code", "No code was sent to this number")
        sent.check(code, nowMs(), drop = { codes.remove(phone) }) {
            lockedUntil[phone] = nowMs() + LOCK_S * 1000L
            Refusal(429, "otp_locked", "Too many wrong codes", details = retryAfter(LOCK_S))
        }
        val known = userByPhone[phone]
        val user = known?.let(users::getValue) ?: User(UUID.randomUUID().toString(), phone).also {
            users[it.id] = it
            userByPhone[phone] = it.id
        }
        if (app == "customer" && user.householdIds.isEmpty()) {
            val household = Household(UUID.randomUUID().toString(), user.id)
            households[household.id] = household
            user.householdIds += household.id
        }
        return CmfObject(
            issueTokens(user.id).fields + cmfObject {
                put("user_id", user.id)
                put("first_run", known == null)
                put("device_state", if (user.devices[app] == null) "none" else "other_device")
                putList("households", user.householdIds) { householdSummary(households.getValue(it)) }
                putList("contexts", contexts(user)) { it }
            }.fields,
        )
    }

    /** New tokens for a refresh token, which is used up. */
    @Synchronized
    fun refresh(refreshToken: String): CmfObject {
        val userId = refreshTokens.remove(refreshToken) ?: throw Refusal(401, "unauthorized", "Unknown refresh token")
        return issueTokens(userId)
    }

    /** Fresh tokens for [user] in place of every one it held, as a completed PIN reset hands out. */
    @Synchronized
    fun reissueTokens(user: User): CmfObject {
        accessTokens.values.removeIf { it == user.id }
        refreshTokens.values.removeIf { it == user.id }
        return issueTokens(user.id)
    }

    // A new access token and refresh token for the user [userId] names.
    private fun issueTokens(userId: String): CmfObject {
        val access = token()
        val refresh = token()
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        return cmfObject { put("access_token", access); put("refresh_token", refresh) }
    }

    /** A code to send: the fixed one when set, else six random digits. */
    fun newCode(): String = fixedCode ?: (0 until 6).map { random.nextInt(10) }.joinToString("")

    @Synchronized
    fun signOut(accessToken: String) {
        accessTokens.remove(accessToken)
    }

    /** The user an access token belongs to; a missing or unknown token is refused. */
    @Synchronized
    fun user(accessToken: String?): User =
        accessToken?.let(accessTokens::get)?.let(users::getValue)
            ?: throw Refusal(401, "unauthorized", "Sign in first")

    private fun refuseWhileLocked(phone: String) {
        val leftS = ((lockedUntil[phone] ?: return) - nowMs() + 999) / 1000
        if (leftS > 0) throw Refusal(429, "otp_locked", "Too many wrong codes", details = retryAfter(leftS.toInt()))
    }

    private fun token(): String = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    // ── Profile ──

    @Synchronized
    fun me(user: User): CmfObject = cmfObject {
        put("id", user.id)
        put("name", user.name)
        put("phone_masked", user.phone.take(4) + "•".repeat(user.phone.length - 6) + user.phone.takeLast(2))
        put("language", user.language)
        put("theme", user.theme)
        putList("households", user.householdIds) { householdSummary(households.getValue(it)) }
        putList("merchant_roles", user.merchantIds) { id ->
            cmfObject { put("merchant_id", id); put("merchant", merchants.getValue(id).tradeName); put("role", "owner") }
        }
        putList("contexts", contexts(user)) { it }
        obj("consents") { user.consents.forEach { (kind, consent) -> put(kind, consent.bool("given")) } }
        put("device", user.devices.values.firstOrNull()?.let(::deviceStatus))
        put("pin_reset_alert", user.pinResetAlert)
    }

    /** Changes the name, language, theme or default context the patch names. */
    @Synchronized
    fun patchMe(user: User, patch: CmfObject): CmfObject {
        patch.string("name")?.let { name ->
            val trimmed = name.trim()
            if (trimmed.length !in 2..60) throw Refusal(400, "validation_error", "A name is 2 to 60 letters", field = "name")
            user.name = trimmed
        }
        patch.string("language")?.let { user.language = it }
        patch.string("theme")?.let { user.theme = it }
        patch.obj("default_context")?.let { ref ->
            val key = "${ref.string("kind")}:${ref.string("household_id") ?: ref.string("merchant_id")}"
            if (contexts(user).none { "${it.string("kind")}:${it.string("household_id") ?: it.string("merchant_id")}" == key }) throw Refusal(400, "validation_error", "Not one of your contexts", field = "default_context")
            user.defaultContext = key
        }
        return me(user)
    }

    @Synchronized
    fun setConsent(user: User, kind: String, given: Boolean, version: String): CmfObject {
        val consent = cmfObject {
            put("kind", kind)
            put("given", given)
            put("version", version)
            put("at", Instant.ofEpochMilli(nowMs()).toString())
        }
        user.consents[kind] = consent
        return consent
    }

    // The user's households as customer contexts, then their businesses as pro contexts.
    private fun contexts(user: User): List<CmfObject> {
        val all = user.householdIds.map { Triple("customer", it, user.name) } +
            user.merchantIds.map { Triple("pro", it, merchants.getValue(it).tradeName) }
        val keys = all.map { (kind, id) -> "$kind:$id" }
        val default = user.defaultContext?.takeIf { it in keys } ?: keys.firstOrNull()
        return all.map { (kind, id, name) ->
            cmfObject {
                put("kind", kind)
                put("role", "owner")
                put(if (kind == "customer") "household_id" else "merchant_id", id)
                put("display_name", name)
                put("is_default", "$kind:$id" == default)
            }
        }
    }

    // ── Devices ──

    /** A one-time challenge the next registration of [user] signs. */
    @Synchronized
    fun challenge(user: User): CmfObject {
        val challenge = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
        challenges[user.id] = challenge
        return cmfObject { put("challenge", challenge) }
    }

    /**
     * Registers a device for [user] in its app. The challenge it names must be the one last handed
     * out; a device id of another user, or a second phone for the same app, is refused.
     */
    @Synchronized
    fun register(user: User, body: CmfObject): CmfObject {
        val (deviceId, app) = checkRegistration(user, body)
        user.devices[app]?.let { if (it.id != deviceId) throw Refusal(409, "device_exists", "The account is on another phone") }
        val device = Device(deviceId, user.id, app, body.string("model"), Instant.ofEpochMilli(nowMs()).toString())
        devices[deviceId] = device
        user.devices[app] = device
        return deviceStatus(device)
    }

    /**
     * Asks to move [user]'s app from the phone it is on to the one the registration body names,
     * checked as [register] checks it. The request waits for the old phone to confirm it; a repeat
     * from the same new phone answers the request it made.
     */
    @Synchronized
    fun requestReplacement(user: User, body: CmfObject): CmfObject {
        val (deviceId, app) = checkRegistration(user, body)
        val old = user.devices[app]?.takeIf { it.id != deviceId }
            ?: throw Refusal(409, "invalid_state", "The account is on no other phone for this app")
        val replacement = replacements.values.firstOrNull { it.userId == user.id && it.old == old && it.newDeviceId == deviceId }
            ?: Replacement(UUID.randomUUID().toString(), user.id, old, deviceId).also { replacements[it.id] = it }
        return replacementStatus(replacement)
    }

    /** One of [user]'s own replacement requests, as it stands. */
    @Synchronized
    fun replacement(user: User, id: String): CmfObject {
        val replacement = replacements[id] ?: throw Refusal(404, "not_found", "No replacement $id")
        if (replacement.userId != user.id) throw Refusal(403, "not_permitted", "Not your replacement")
        return replacementStatus(replacement)
    }

    // The keys, signature and challenge of a registration body; its device id and app once they hold.
    private fun checkRegistration(user: User, body: CmfObject): Pair<String, String> {
        val deviceId = body.string("device_id") ?: throw Refusal(400, "validation_error", "device_id is required", field = "device_id")
        val app = body.string("app") ?: throw Refusal(400, "validation_error", "app is required", field = "app")
        if (body.string("signing_pubkey").isNullOrEmpty() || body.string("sig").isNullOrEmpty()) {
            throw Refusal(400, "validation_error", "The device keys and their signature are required", field = "sig")
        }
        body.string("challenge")?.let { challenge ->
            if (challenges.remove(user.id) != challenge) throw Refusal(400, "validation_error", "Unknown challenge", field = "challenge")
        }
        devices[deviceId]?.let { if (it.userId != user.id) throw Refusal(409, "device_id_taken", "This phone is linked to another account") }
        return deviceId to app
    }

    // Only the old phone confirms, and nothing here confirms it, so a request stays pending. The
    // stand-in hears from a phone as that phone only when it registers: its last sight of it.
    private fun replacementStatus(replacement: Replacement) = cmfObject {
        put("id", replacement.id)
        put("status", "pending")
        obj("old_device") {
            put("model", replacement.old.model)
            put("last_seen_at", replacement.old.activatedAt)
        }
        put("confirmer", "old_device")
    }

    fun deviceStatus(device: Device) = cmfObject {
        put("device_id", device.id)
        put("app", device.app)
        put("status", "active")
        put("epoch", 1L)
        put("model", device.model)
        put("activated_at", device.activatedAt)
        put("server_time", Instant.ofEpochMilli(nowMs()).toString())
    }

    // ── Households ──

    @Synchronized
    fun households(user: User): List<CmfObject> = user.householdIds.map { householdSummary(households.getValue(it)) }

    @Synchronized
    fun household(user: User, id: String): CmfObject {
        val household = ownHousehold(user, id)
        return cmfObject {
            put("id", household.id)
            put("owner_user_id", household.ownerId)
            putList("homes", household.homes) { it }
        }
    }

    /**
     * Adds a home to the household [householdId] names, or the user's first: a named villa,
     * apartment, townhouse or farmhouse, or a business address. The first home is the default.
     */
    @Synchronized
    fun createHome(user: User, householdId: String?, body: CmfObject): CmfObject {
        val household = ownHousehold(user, householdId ?: user.householdIds.firstOrNull() ?: throw Refusal(404, "not_found", "No household"))
        if (body.string("label").isNullOrBlank()) throw Refusal(400, "validation_error", "A home has a name", field = "label")
        val business = body.string("kind") == "business"
        if (!business && body.string("type") !in setOf("villa", "apartment", "townhouse", "farmhouse")) {
            throw Refusal(400, "validation_error", "Unknown kind of home", field = "type")
        }
        if ((body.double("lat") == null) != (body.double("lng") == null)) throw Refusal(400, "validation_error", "lat and lng go together", field = "lat")
        val home = CmfObject(
            body.fields + cmfObject {
                put("id", UUID.randomUUID().toString())
                put("kind", if (business) "business" else "home")
                put("is_default", household.homes.isEmpty() || body.bool("is_default") == true)
                put("pin_set", body.double("lat") != null)
            }.fields,
        )
        household.homes += home
        return home
    }

    /** The household's saved style; none saved yet is not found. */
    @Synchronized
    fun preferences(user: User, id: String): CmfObject {
        val household = ownHousehold(user, id)
        return household.preferences?.let { withVersion(it, household) }
            ?: throw Refusal(404, "not_found", "No style saved for this household")
    }

    /** Saves the four style coordinates, each checked against its range. */
    @Synchronized
    fun savePreferences(user: User, id: String, body: CmfObject): CmfObject {
        val household = ownHousehold(user, id)
        val price = body.int("price_quality")
        if (price == null || price !in 1..5) throw Refusal(400, "validation_error", "price_quality is 1 to 5", field = "price_quality")
        val choices = mapOf(
            "parts_grade" to setOf("value", "brand", "original"),
            "repair_replace" to setOf("repair_first", "advise", "replace_ok"),
            "speed_price" to setOf("asap", "balanced", "flexible"),
        )
        for ((key, allowed) in choices) {
            if (body.string(key) !in allowed) throw Refusal(400, "validation_error", "$key is one of $allowed", field = key)
        }
        household.preferences = cmfObject {
            put("price_quality", price)
            choices.keys.forEach { put(it, body.string(it)) }
        }
        household.preferencesVersion++
        return withVersion(household.preferences!!, household)
    }

    private fun withVersion(style: CmfObject, household: Household) =
        CmfObject(style.fields + ("version" to CmfInt(household.preferencesVersion.toLong())))

    private fun ownHousehold(user: User, id: String): Household {
        val household = households[id] ?: throw Refusal(404, "not_found", "No household $id")
        if (id !in user.householdIds) throw Refusal(403, "not_permitted", "Not your household")
        return household
    }

    private fun householdSummary(household: Household) = cmfObject {
        put("id", household.id)
        put("role", "owner")
        put("homes", household.homes.size)
    }

    // ── Business ──

    /**
     * Lists a business for [user]: a company with its CR number, or an Omani independent. A repeat
     * of the same [key] answers the business it listed.
     */
    @Synchronized
    fun createMerchant(user: User, body: CmfObject, key: String?): CmfObject {
        val merchant = key?.let(merchantByKey::get)?.let(merchants::getValue) ?: run {
            val trade = body.string("trade_name")?.trim().orEmpty()
            if (trade.isEmpty() || trade.length > 60) throw Refusal(400, "validation_error", "A trade name is 1 to 60 letters", field = "trade_name")
            val kind = body.string("kind")
            if (kind != "company" && kind != "omani_independent") throw Refusal(400, "validation_error", "Unknown kind", field = "kind")
            val cr = body.string("cr_number")?.takeIf { it.isNotEmpty() }
            if (kind == "company" && (cr == null || !cr.all(Char::isDigit))) {
                throw Refusal(400, "validation_error", "A company needs its CR number", field = "cr_number")
            }
            Merchant(UUID.randomUUID().toString(), user.id, trade, kind, cr).also {
                merchants[it.id] = it
                user.merchantIds += it.id
                key?.let { k -> merchantByKey[k] = it.id }
            }
        }
        if (merchant.ownerId != user.id) throw Refusal(409, "invalid_state", "The key was used by another account")
        return contexts(user).first { it.string("merchant_id") == merchant.id }
    }

    @Synchronized
    fun licences(user: User): List<CmfObject> = user.licences

    /** Replaces the licence statements; each names its trade and its statement. */
    @Synchronized
    fun saveLicences(user: User, rows: List<CmfObject>): List<CmfObject> {
        rows.forEach { row ->
            if (row.string("trade").isNullOrBlank() || row.string("statement") == null) {
                throw Refusal(400, "validation_error", "Each statement names its trade", field = "statements")
            }
        }
        user.licences = rows.map { cmfObject { put("trade", it.string("trade")); put("statement", it.string("statement")) } }
        return user.licences
    }
}
