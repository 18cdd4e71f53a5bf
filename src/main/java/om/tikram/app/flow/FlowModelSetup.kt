package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.data.model.AppKind
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.model.LicenceRow
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.repo.newId
import om.tikram.app.feature.onboarding.ConsentGate
import om.tikram.app.feature.onboarding.LicenceBook
import om.tikram.app.feature.onboarding.LicenceStatement
import om.tikram.app.feature.onboarding.ListingError
import om.tikram.app.feature.onboarding.ListingKind
import om.tikram.app.feature.onboarding.NameError
import om.tikram.app.feature.onboarding.PinResetGate
import om.tikram.app.feature.onboarding.Role
import om.tikram.app.feature.onboarding.SetupStyleError
import om.tikram.app.feature.onboarding.aiConsentGate
import om.tikram.app.feature.onboarding.crDigits
import om.tikram.app.feature.onboarding.listingBlock
import om.tikram.app.feature.onboarding.listingKindWire
import om.tikram.app.feature.onboarding.onboardingNeedsAiConsent

/** Bounds on a profile name's length after trimming. */
private const val NAME_MIN = 2
private const val NAME_MAX = 60

// ── Name ──

/** Saves [typed] as the profile name; [onSaved] runs once the server holds it. */
fun FlowModel.saveName(typed: String, onSaved: () -> Unit) {
    val trimmed = typed.trim()
    nameError = when {
        trimmed.isEmpty() -> NameError.Required
        trimmed.length < NAME_MIN -> NameError.TooShort
        trimmed.length > NAME_MAX -> NameError.Length
        else -> null
    }
    if (nameError != null || nameSaving) return
    nameSaving = true
    scope.launch {
        try {
            backend.session.updateMe(name = trimmed, language = apiLanguage(language))
            session.name = trimmed
            onSaved()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            nameError = NameError.SaveFailed
        } finally {
            nameSaving = false
        }
    }
}

/** After the name: the partner's listing or licence step, the customer's style step. */
fun FlowModel.afterName(go: (String) -> Unit) {
    val state = backend.session.state.value
    go(if (appKind() == AppKind.PARTNER) partnerStepAfterName(state) else "ob-09b-style")
}

// ── Style ──

/** The identity and selection the style step reads and writes under, or null signed out. */
internal fun FlowModel.setupStyleAuthority(): SetupStyleAuthority? {
    val state = backend.session.state.value
    val user = state.verifiedUserId?.takeIf { state.signedIn } ?: return null
    val active = backend.contexts.active.value
    return SetupStyleAuthority(
        userId = user,
        authGeneration = state.authGeneration,
        contextKey = active?.key,
        householdId = active?.householdId,
        role = active?.role,
        selectionVersion = backend.contexts.selectionVersion,
        selectionEpoch = backend.contexts.selectionChanges?.value ?: 0L,
    )
}

/** Whether a style request of [requestOwner] under [authority] is still the step's own. */
internal fun FlowModel.setupStyleRequestIsCurrent(authority: SetupStyleAuthority, requestOwner: Long): Boolean =
    requestOwner == setupStyleOwner && authority == setupStyleAuthority()

/** Loads the household's style for the style step; without one, the recommended style shows. */
internal suspend fun FlowModel.prepareSetupStyle() {
    val owner = ++setupStyleOwner
    setupStyleReady = false
    setupStyleError = null
    val authority = setupStyleAuthority()
    val loaded = try {
        authority?.let { loadStylePreferencesForAuthority(this, it, owner) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }
    if (owner != setupStyleOwner) return
    setupStyle = loaded ?: StylePreferences.recommended()
    setupStyleReady = true
}

fun FlowModel.editSetupStyle(style: StylePreferences) {
    setupStyle = style
    setupStyleError = null
}

/** Saves the chosen style for the household, then [next]. */
fun FlowModel.saveSetupStyle(next: () -> Unit) {
    val style = setupStyle ?: return
    val authority = setupStyleAuthority() ?: return
    if (setupStyleSaving) return
    val owner = ++setupStyleOwner
    setupStyleSaving = true
    setupStyleError = null
    scope.launch {
        try {
            val saved = SetupStyleSaved(this@saveSetupStyle, authority, owner, style)()
            if (owner != setupStyleOwner) return@launch
            setupStyle = saved
            next()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            if (owner == setupStyleOwner) setupStyleError = if (isOffline(e)) SetupStyleError.Offline else SetupStyleError.Failed
        } finally {
            if (owner == setupStyleOwner) setupStyleSaving = false
        }
    }
}

/** Keeps the household's style as it is and goes on; a load or save still running is dropped. */
fun FlowModel.keepSetupDefaults(next: () -> Unit) {
    setupStyleOwner++
    setupStyleSaving = false
    next()
}

// ── Listing ──

/** Drops the listing submission in flight; its reply no longer counts. */
fun FlowModel.invalidateListingAttempt() {
    listingAttempt = null
    listingSaving = false
}

/**
 * Lists the partner's business: a company with its trade name and CR number, or an Omani
 * independent under a trade name ([prefillName] when none was typed). [onSaved] runs once the
 * server holds it. One submission keeps one key, so a retry does not list it twice.
 */
fun FlowModel.saveListing(prefillName: String, onSaved: () -> Unit) {
    if (listingSaving) return
    val kind = listingKind
    val trade = listingTrade ?: prefillName.takeIf { kind == ListingKind.Omani }.orEmpty()
    listingError = listingBlock(kind, trade, listingCr)
    if (kind == null || listingError != null) return
    val key = listingAttempt ?: newId().also { listingAttempt = it }
    listingSaving = true
    scope.launch {
        try {
            val cr = if (kind == ListingKind.Company) crDigits(listingCr) else ""
            backend.pro.createMerchant(trade.trim(), listingKindWire(kind), cr, key)
            if (listingAttempt != key) return@launch
            // The profile now carries the shop, so the steps after it see it.
            backend.session.refreshMe()
            if (listingAttempt != key) return@launch
            invalidateListingAttempt()
            onSaved()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            if (listingAttempt == key) {
                listingError = if (isOffline(e)) ListingError.Offline else ListingError.Failed
                listingSaving = false
            }
        }
    }
}

// ── Licences ──

fun FlowModel.setLicenceRequiredTrades(trades: Set<String>) {
    licenceRequiredTrades = trades
}

/** The licence statements held for this partner. */
internal fun FlowModel.licenceBook(): LicenceBook = LicenceBook.decode(licenceStatements)

/** Reads the partner's licence statements from the server; on failure or none the held ones stay. */
internal suspend fun FlowModel.pullLicenceBook() {
    try {
        val rows = backend.pro.licenceStatements()
        if (rows.isEmpty()) return
        noteLicenceBook(rows.fold(LicenceBook()) { book, row -> book.put(row.trade, row.statement, required = false) })
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Offline or refused: the statements held on this device show.
    }
}

/**
 * Saves the licence statements: electrical and gas when [offered], and the [others]; then
 * [onContinue].
 */
fun FlowModel.saveLicence(
    electrical: String,
    gas: String,
    others: Map<String, String>,
    offered: Set<String>,
    onContinue: () -> Unit,
) {
    if (licenceSaving) return
    var book = LicenceBook()
    if (LicenceStatement.ELECTRICAL in offered) book = book.put(LicenceStatement.ELECTRICAL, electrical, required = false)
    if (LicenceStatement.GAS in offered) book = book.put(LicenceStatement.GAS, gas, required = false)
    others.forEach { (trade, text) -> book = book.put(trade, text, required = false) }
    licenceSaving = true
    launchAction(onFail = { licenceSaving = false }) {
        backend.pro.saveLicenceStatements(book.byTrade.map { (trade, text) -> LicenceRow(trade, text) })
        noteLicenceBook(book)
        licenceSaving = false
        onContinue()
    }
}

private fun FlowModel.noteLicenceBook(book: LicenceBook) {
    licenceStatements = book.encode()
    session.licenceStatements = licenceStatements
}

// ── AI consent ──

/** The consent gate for the AI processing abroad: the local record and what the server holds. */
internal fun FlowModel.aiConsentGate(): ConsentGate =
    aiConsentGate(session.aiConsent, verifiedCurrentMe(backend.session.state.value)?.consents?.get(AiConsent.KIND))

/** Whether a customer is still to be asked for the AI consent. */
fun FlowModel.aiConsentNeeded(): Boolean {
    val role = if (appKind() == AppKind.PARTNER) Role.Pro else Role.Customer
    return onboardingNeedsAiConsent(role) && aiConsentGate() == ConsentGate.Ask
}

/**
 * The gate for the consent step. A consent given on this device that the server does not hold
 * yet is sent to it now.
 */
internal fun FlowModel.consentRouteGate(): ConsentGate {
    val gate = aiConsentGate()
    if (gate == ConsentGate.Sync) {
        scope.launch {
            try {
                backend.session.setConsent(AiConsent.KIND, true, AiConsent.VERSION)
                session.aiConsent = AiConsent.granted()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Kept pending on this device; the next gate sends it again.
            }
        }
    }
    return gate
}

/** Grants the AI consent; it is kept pending on this device until the server holds it. */
fun FlowModel.grantAiConsent(done: () -> Unit) {
    if (aiConsentSaving) return
    session.aiConsent = AiConsent.pending()
    aiConsentSaving = true
    aiConsentFailed = false
    scope.launch {
        try {
            backend.session.setConsent(AiConsent.KIND, true, AiConsent.VERSION)
            session.aiConsent = AiConsent.granted()
            done()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            aiConsentFailed = true
        } finally {
            aiConsentSaving = false
        }
    }
}

// ── Clearing ──

/** Drops the style step's draft; a load or save still running no longer counts. */
fun FlowModel.resetSetupStyle() {
    setupStyleOwner++
    setupStyle = null
    setupStyleReady = false
    setupStyleSaving = false
    setupStyleError = null
}

/** Drops the listing being declared, with its submission. */
fun FlowModel.clearListingDeclaration() {
    invalidateListingAttempt()
    listingKind = null
    listingTrade = null
    listingCr = ""
    listingError = null
}

/** Drops the failures the onboarding steps show, so none carries into another context. */
fun FlowModel.clearOnboardingSubmissionFailures() {
    phoneError = null
    phoneOffline = false
    otpError = null
    nameError = null
    listingError = null
    setupStyleError = null
    aiConsentFailed = false
}

/** Drops everything the signed-out account's onboarding held, for the next sign-in. */
fun FlowModel.clearAccountOnboardingState() {
    cancelSend()
    role = Role.Customer
    phoneDigits = ""
    leaveOtp()
    otpResendAt = 0L
    retreatPinToChoose()
    pinFailed = false
    pinDeviceLinked = false
    pinDeviceExists = false
    pinReplacementPending = false
    pinReplacementId = null
    pinReplacementAskOwner = false
    pinReplacementDenied = false
    pinAbuseMessage = null
    pinTesterCode = ""
    endPinResetCalls()
    pinResetGate = PinResetGate()
    name = null
    resetSetupStyle()
    clearListingDeclaration()
    licenceRequiredTrades = emptySet()
    licenceStatements = null
    clearOnboardingSubmissionFailures()
}
