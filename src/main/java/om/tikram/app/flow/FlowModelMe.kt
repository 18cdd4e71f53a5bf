package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.feature.care.HomeCarePlan

/** Whether [authority] is still the saved-home authority of the active customer context. */
internal fun FlowModel.savedHomesAuthorityIsCurrent(authority: SavedHomesAuthority): Boolean =
    authority == currentSavedHomesAuthority()

/**
 * Loads the household's style for Me > style. A reply for an older request, or one that arrives
 * after the account or context moved, is dropped; a failure shows the retry card.
 */
fun FlowModel.loadHouseholdStyle() {
    val authority = currentSavedHomesAuthority() ?: run {
        styleLoadFailed = true
        return
    }
    val owner = ++householdStyleRequestOwner
    styleLoadFailed = false
    scope.launch {
        try {
            val loaded = loadHouseholdStyleLoaded(authority, owner)
            if (owner == householdStyleRequestOwner) householdStyle = loaded
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (owner == householdStyleRequestOwner) styleLoadFailed = true
        }
    }
}

/** Saves [next] as the household's style; only the latest request's reply is kept. */
fun FlowModel.saveHouseholdStyle(next: StylePreferences) {
    if (styleReadOnly || styleSaving) return
    val authority = currentSavedHomesAuthority() ?: return
    val owner = ++householdStyleRequestOwner
    styleSaving = true
    // A load taken meanwhile moves the owner but starts no save, so the flag is still this save's;
    // once the authority moved, the flag was reset with it and may belong to a newer save.
    fun ownsSaving() = owner == householdStyleRequestOwner || savedHomesAuthorityIsCurrent(authority)
    launchAction(onFail = { if (ownsSaving()) styleSaving = false }) {
        val saved = saveHouseholdStyleSaved(authority, owner, next)
        if (ownsSaving()) styleSaving = false
        if (owner != householdStyleRequestOwner) return@launchAction
        householdStyle = saved
    }
}

fun FlowModel.loadVoluntaryFee() {
    launchAction { voluntaryFeeBp = backend.pro.voluntaryFee() }
}

/** Saves the chosen extra in basis points; the server's answer is what shows. */
fun FlowModel.saveVoluntaryFee(bp: Int) {
    if (voluntaryFeeSaving) return
    voluntaryFeeSaving = true
    launchAction(onFail = { voluntaryFeeSaving = false }) {
        voluntaryFeeBp = backend.pro.saveVoluntaryFee(bp)
        voluntaryFeeSaving = false
    }
}

fun FlowModel.loadDirectPay() {
    launchAction { directPay = backend.pro.directPay() }
}

fun FlowModel.saveDirectPay(settings: DirectPaySettings) {
    if (directPaySaving) return
    directPaySaving = true
    launchAction(onFail = { directPaySaving = false }) {
        directPay = backend.pro.saveDirectPay(settings)
        directPaySaving = false
    }
}

/** Edits the care plan and moves [FlowModel.careRevision], so the care screen reads it again. */
fun FlowModel.reviseCare(edit: HomeCarePlan.() -> Unit) {
    care.edit()
    careRevision++
}

/** The plan changed outside the screen (a reminder pass): the care screen reads it again. */
fun FlowModel.pokeCare() {
    careRevision++
}

/** The version of the AI consent recorded on this device, or null when none is. */
fun FlowModel.aiConsentVersion(): String? = AiConsent.versionOf(session.aiConsent)

/** Withdraws the AI consent; without it the app cannot be used, so the account signs out. */
fun FlowModel.withdrawAiConsent(root: (String) -> Unit) {
    launchAction {
        backend.session.setConsent(AiConsent.KIND, false, AiConsent.VERSION)
        session.aiConsent = null
        signOut(root)
    }
}

/** Whether the pro has agreed to have each message translated by AI. */
fun FlowModel.proTranslateOn(): Boolean = AiConsent.versionOf(session.proAiTranslate) != null

fun FlowModel.setProTranslate(on: Boolean) {
    session.proAiTranslate = if (on) AiConsent.granted() else null
}
