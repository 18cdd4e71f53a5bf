package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.newId

// ── Add Pro ──

/**
 * Sends the Add Pro application: a blank trade name or no kind is flagged under its field;
 * otherwise the business is created under the active context and the form waits for review. The
 * new pro context is then offered in the switcher. One application keeps one key, so "try again"
 * does not create it twice.
 */
internal fun FlowModel.submitAddPro(root: (String) -> Unit) {
    if (addProSaving) return
    if (addProTradeName.isBlank()) { addProNotice = AddProNotice.Name; return }
    val kind = addProKind ?: run { addProNotice = AddProNotice.Kind; return }
    val contextKey = backend.contexts.active.value?.key ?: return
    val attempt = ++addProAttempt
    val sessionAtStart = backend.session.state.value
    val contextVersion = backend.contexts.selectionVersion
    val key = addProKey ?: newId().also { addProKey = it }
    val body = MerchantIn(addProTradeName.trim(), kind, addProCr.trim())
    addProSaving = true
    addProNotice = null
    scope.launch {
        try {
            submitAddProCreated(contextKey, body, key, attempt, sessionAtStart, contextVersion)
            if (attempt != addProAttempt) return@launch
            addProSaving = false
            addProWaiting = true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: AuthIdentityChangedException) {
            // Another account, context or attempt took over: this reply no longer counts.
        } catch (e: Exception) {
            if (attempt == addProAttempt) {
                addProSaving = false
                addProNotice = if (isOffline(e)) AddProNotice.Offline else AddProNotice.Failed
            }
        }
    }
}

/** Leaving the form drops it and any submission in flight. */
internal fun FlowModel.leaveAddPro() {
    addProAttempt++
    addProTradeName = ""; addProKind = null; addProCr = ""
    addProSaving = false; addProWaiting = false; addProNotice = null; addProKey = null
}

/**
 * Still the latest attempt, by the same signed-in account, under the context and selection it
 * started in.
 */
internal fun FlowModel.submitAddProIsCurrentAttempt(
    attempt: Int,
    sessionAtStart: SessionState?,
    entryOwner: String?,
    flowGeneration: Long,
): Boolean {
    val now = backend.session.state.value
    return attempt == addProAttempt &&
        now.verifiedUserId == sessionAtStart?.verifiedUserId &&
        now.authGeneration == sessionAtStart?.authGeneration &&
        backend.contexts.active.value?.key == entryOwner &&
        backend.contexts.selectionVersion == flowGeneration
}
