package om.tikram.app.feature.onboarding

import java.util.Locale
import om.tikram.app.R
import om.tikram.app.data.model.AiConsent
import om.tikram.app.design.isValidOmaniMobile

/**
 * From API 33 posting notifications needs a runtime permission; older SDKs have nothing to ask.
 */
internal const val NOTIFICATIONS_RUNTIME_SDK = 33

/** Bounds on the digit count of a commercial-registration number. */
internal const val CR_MIN = 4

internal const val CR_MAX = 12

/** The wilayat key for a place that is not on the list. */
internal const val OTHER_WILAYAT = "other"

/** Longest home label accepted after trimming. */
internal const val HOME_LABEL_MAX = 60

/** Longest trade name accepted after trimming. */
internal const val TRADE_NAME_MAX = 60

/** The wilayat choices offered during onboarding. */
internal val wilayatOptions =
    listOf(
        WilayatOption("Seeb", R.string.ob10_w_seeb, muscat = true),
        WilayatOption("Bawshar", R.string.ob10_w_bawshar, muscat = true),
        WilayatOption("Muttrah", R.string.ob10_w_muttrah, muscat = true),
        WilayatOption("Muscat", R.string.ob10_w_muscat, muscat = true),
        WilayatOption("Al Amerat", R.string.ob10_w_amerat, muscat = true),
        WilayatOption("Qurayyat", R.string.ob10_w_qurayyat, muscat = true),
        WilayatOption("Barka", R.string.ob10_w_barka),
        WilayatOption("Sohar", R.string.ob10_w_sohar),
        WilayatOption("Salalah", R.string.ob10_w_salalah),
        WilayatOption("Nizwa", R.string.ob10_w_nizwa),
        WilayatOption("Sur", R.string.ob10_w_sur),
        WilayatOption("Ibri", R.string.ob10_w_ibri),
        WilayatOption("Rustaq", R.string.ob10_w_rustaq),
        WilayatOption("Al Buraimi", R.string.ob10_w_buraimi),
    )

/**
 * The language card's gloss: the language's name in the [ui] locale, or null
 * when the language is the selected one, has no usable display name, or the
 * name matches the [native] label.
 */
internal fun languageGloss(
    code: String,
    native: String,
    ui: Locale,
    selected: String,
): String? {
    // The selected language gets no gloss.
    if (code == selected) return null

    val locale = Locale.forLanguageTag(code)
    val name = locale.getDisplayLanguage(ui).trim()

    // Without display data the locale echoes its own code back.
    val echoed = name.equals(locale.language, ignoreCase = true) || name.equals(code, ignoreCase = true)
    if (name.isEmpty() || echoed) return null

    // Some display names come back lower-case; only the first letter is title-cased, using the ui
    // locale's rules.
    val displayed = name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(ui) else it.toString() }

    val nativeLabel = native.trim()

    // Compared ignoring case, so a native label "english" still suppresses "English".
    return if (!displayed.equals(nativeLabel, ignoreCase = true)) displayed else null
}

/** The hint under the phone field; a lockout outranks every other error. */
internal fun phoneHint(
    digits: String,
    error: PhoneError?,
    lockedForS: Int,
): PhoneHint =
    when {
        // A positive lockout shows TooMany even when no error is set.
        lockedForS > 0 || error == PhoneError.TooMany -> PhoneHint.TooMany
        error == PhoneError.Invalid -> PhoneHint.Invalid
        // Eight digits that fail the mobile check show Invalid even over an Sms or Timeout error;
        // shorter input keeps the helper.
        digits.length == 8 && !isValidOmaniMobile(digits) -> PhoneHint.Invalid
        error == PhoneError.Sms -> PhoneHint.Sms
        error == PhoneError.Timeout -> PhoneHint.Timeout
        else -> PhoneHint.Helper
    }

/** canSend = format ∧ !locked. */
internal fun canSendCode(
    digits: String,
    lockedForS: Int,
): Boolean = isValidOmaniMobile(digits) && lockedForS <= 0

/**
 * The label source order: the typed label wins, then the person's name
 * through [template], then the bare [fallback].
 */
internal fun homeLabel(
    typed: String?,
    personName: String?,
    template: (String) -> String,
    fallback: String,
): String {
    // Null and whitespace-only both count as absent, so "  " falls through to the person's name.
    val own = typed?.trim().orEmpty()
    val person = personName?.trim().orEmpty()

    return when {
        own.isNotEmpty() -> own

        person.isNotEmpty() -> template(person)

        else -> fallback
    }
}

/** Save gate: non-empty and at most [HOME_LABEL_MAX] after trimming. */
internal fun validHomeLabel(label: String): Boolean {
    val n = label.trim().length

    // Length after trimming, e.g. "  Home  " counts 4.
    return n in 1..HOME_LABEL_MAX
}

/** Keeps only the digits of [raw]. */
internal fun crDigits(raw: String) = raw.filter(Char::isDigit)

/**
 * Same rule as home labels: 1 to 60 characters after trimming.
 */
internal fun validTradeName(name: String) = name.trim().length in 1..TRADE_NAME_MAX

internal fun validCrNumber(raw: String): Boolean {
    // Letters are rejected, not stripped.
    if (raw.any(Char::isLetter)) return false

    // Other separators are dropped before counting, e.g. "12-345 6" counts 6 digits.
    return crDigits(raw).length in CR_MIN..CR_MAX
}

/** The listing save-block predicate; null = nothing blocks saving. */
internal fun listingBlock(
    kind: ListingKind?,
    tradeName: String,
    cr: String,
): ListingError? =
    when (kind) {
        // With no kind chosen the trade name and CR number are not checked.
        null -> ListingError.Choice
        ListingKind.Company ->
            when {
                !validTradeName(tradeName) -> ListingError.Trade
                // The trade name is checked first, so a company with both invalid reports Trade.
                !validCrNumber(cr) -> ListingError.Cr
                else -> null
            }
        // Independents have no CR number to check.
        ListingKind.Omani -> if (validTradeName(tradeName)) null else ListingError.Trade
    }

/** Wire id for each listing kind. */
internal fun listingKindWire(kind: ListingKind) =
    when (kind) {
        // Wire values stay fixed; renaming the enum entries must not change them.
        ListingKind.Company -> "company"
        ListingKind.Omani -> "omani_independent"
    }

/**
 * The submitted location pair (wilayat, free text). For [OTHER_WILAYAT] the
 * typed text takes the wilayat slot; blank text becomes null.
 */
internal fun homeWhere(
    wilayat: String?,
    text: String,
): Pair<String?, String?> {
    val entered = text.trim().ifEmpty { null }

    return when (wilayat) {
        null -> null to entered

        // e.g. ("other", " Khasab ") gives ("Khasab", null); blank text gives (null, null).
        OTHER_WILAYAT -> entered to null

        else -> wilayat to entered
    }
}

/**
 * Where the notifications step starts: ask while the runtime permission is
 * missing, blocked when notifications are off, otherwise skip (runtime
 * permission already granted) or confirm as on (older SDKs).
 */
internal fun notificationsStep(
    sdk: Int,
    granted: Boolean,
    enabled: Boolean,
) = when {
    // Checked before the enabled flag so a missing permission is asked for rather than shown as
    // Blocked.
    sdk >= NOTIFICATIONS_RUNTIME_SDK && !granted -> NotificationsStep.Ask

    // On older SDKs the enabled flag is the only gate.
    !enabled -> NotificationsStep.Blocked

    sdk >= NOTIFICATIONS_RUNTIME_SDK -> NotificationsStep.Skip

    else -> NotificationsStep.On
}

/** Only customers are asked for AI consent during onboarding. */
internal fun onboardingNeedsAiConsent(role: Role): Boolean =
    when (role) {
        Role.Customer -> true
        Role.Pro -> false
    }

/**
 * Skip when consent for [version] is granted locally or on the server, sync
 * when it is pending locally, otherwise ask.
 */
internal fun aiConsentGate(
    local: String?,
    serverGiven: Boolean?,
    version: String = "2026-09-ai-v1",
): ConsentGate =
    when {
        local == AiConsent.granted(version) -> ConsentGate.Skip
        // Checked before the pending record, so consent the server already holds is not synced
        // again; null means unknown and does not skip.
        serverGiven == true -> ConsentGate.Skip
        // Records are compared for this exact version; one stored for another version falls
        // through to Ask.
        local == AiConsent.pending(version) -> ConsentGate.Sync
        else -> ConsentGate.Ask
    }
