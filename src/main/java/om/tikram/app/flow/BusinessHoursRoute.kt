/*
 * Shows and edits a merchant's business hours, but only when the signed-in verified user owns a
 * listed pro context. Loads and saves both go through withBusinessHoursRequest, which pins the
 * auth generation and request context and refuses to start once the caller's freshness check
 * fails. Editor, error and counter states are remembered per context key, auth generation and
 * selection version, so changing any of them starts from an empty editor. Generation counters and
 * a draft revision let each load or save tell, when it finishes, whether a newer attempt or an
 * edit has replaced it, and drop its result if so.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.merchantHoursValidationError
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BackButton
import om.tikram.app.design.GhostButton
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.feature.pro.MerchantHoursScreen

/**
 * Runs [action] bound to the given auth generation and request context, as long as
 * [isCurrent] still holds when the request is issued.
 */
suspend fun <T> withBusinessHoursRequest(
    ask: AskRepository,
    authGeneration: Long,
    contextKey: String?,
    isCurrent: () -> Boolean,
    action: suspend () -> T,
): T = ask.withAuthGeneration(authGeneration) {
    ask.withRequestContext(contextKey) {
        // The check runs inside both wrappers, just before the action. A stale request throws
        // CancellationException, which the callers below rethrow instead of reporting it as a load
        // or save failure.
        if (!isCurrent()) throw CancellationException("Stale business hours request")
        action()
    }
}

/**
 * Owner-only business-hours surface. It loads the merchant's hours for the active
 * owner context and edits them through the merchant hours screen.
 */
@Composable
fun BusinessHoursRoute(
    model: FlowModel,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val activeContext by model.backend.contexts.active.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val selectionVersion = model.backend.contexts.selectionVersion
    // The active context counts only if it is also listed as a pro owner context. Otherwise
    // ownerContext is null and the route shows only the owner-only banner.
    val ownerContext = activeContext?.takeIf { isListedProOwnerContext(it, contexts) }
    val userId = currentVerifiedBusinessHoursUser(session)
    val allowed = userId != null && ownerContext != null
    val contextKey = ownerContext?.key
    val merchantId = ownerContext?.merchantId
    val authGeneration = session.authGeneration

    // True while the signed-in owner and the listed pro owner context still match the request.
    fun isCurrent(owner: String, generation: Long, key: String, merchantId: String, version: Long): Boolean {
        // Reads the live flow values and selectionVersion at call time, not the values captured
        // during composition. A callback or coroutine created earlier is therefore judged against
        // the current session and context, and every condition must still hold.
        val nowSession = model.backend.session.state.value
        val now = model.backend.contexts.active.value
        return nowSession.signedIn &&
            nowSession.userId == owner &&
            nowSession.verifiedUserId == owner &&
            nowSession.authGeneration == generation &&
            now?.kind == "pro" &&
            now.role == "owner" &&
            now.key == key &&
            now.merchantId == merchantId &&
            model.backend.contexts.selectionVersion == version &&
            model.backend.contexts.contexts.value.any {
                it.key == key && it.merchantId == merchantId && it.kind == "pro" && it.role == "owner"
            }
    }

    // Keying on context key, auth generation and selection version gives a fresh editor and fresh
    // counters whenever any of them changes, so a draft for one context never carries over to
    // another.
    val editor = remember(contextKey, authGeneration, selectionVersion) {
        mutableStateOf(BusinessHoursEditorState())
    }
    val loadError = remember(contextKey, authGeneration, selectionVersion) {
        mutableStateOf<String?>(null)
    }
    val saveError = remember(contextKey, authGeneration, selectionVersion) {
        mutableStateOf<String?>(null)
    }
    val saving = remember(contextKey, authGeneration, selectionVersion) { mutableStateOf(false) }
    // retrySignal's value is a key of the load effect below, so bumping it restarts the load.
    val retrySignal = remember(contextKey, authGeneration, selectionVersion) { mutableStateOf(0) }
    val draftRevision = remember(contextKey, authGeneration, selectionVersion) { mutableStateOf(0L) }
    val retryGeneration = remember(contextKey, authGeneration, selectionVersion) { mutableStateOf(0L) }
    val saveGeneration = remember(contextKey, authGeneration, selectionVersion) { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()

    // Reruns the load whenever the user, context, selection, permission or retry signal changes; a
    // rerun cancels the previous run's coroutine.
    LaunchedEffect(
        userId,
        authGeneration,
        contextKey,
        merchantId,
        selectionVersion,
        allowed,
        retrySignal.value,
    ) {
        if (!allowed || userId == null || contextKey == null || merchantId == null) return@LaunchedEffect
        // Each run takes a new generation and records the draft revision. For example, a run at
        // generation 2 whose fetch returns after a retry moved the counter to 3 fails
        // currentAttempt and leaves the editor alone.
        retryGeneration.value += 1
        val generation = retryGeneration.value
        val edit = draftRevision.value
        // Clears the previous hours and errors, so the loading text shows until this attempt
        // succeeds or fails.
        editor.value = BusinessHoursEditorState()
        loadError.value = null
        saveError.value = null
        val currentAttempt = {
            isCurrent(userId, authGeneration, contextKey, merchantId, selectionVersion) &&
                retryGeneration.value == generation &&
                draftRevision.value == edit
        }

        try {
            val loaded = withBusinessHoursRequest(model.backend.ask, authGeneration, contextKey, currentAttempt) {
                model.backend.pro.merchantHours()
            }
            if (currentAttempt()) {
                editor.value = BusinessHoursEditorState(loaded)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from an effect restart, leaving composition or a
            // stale check, is never shown as a load error.
            throw e
        } catch (_: Throwable) {
            if (currentAttempt()) {
                loadError.value = ctx.getString(R.string.bh_load_failed)
            }
        }
    }

    if (!allowed) {
        TikramScreen {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BackButton(onBack)
                Banner(ctx.getString(R.string.bh_owner_only), BannerKind.Error)
            }
        }
        return
    }

    val hours = editor.value.visible
    // Keyed on the state object, so the lambda is rebuilt only when the remembered states are
    // recreated. Incrementing the value restarts the load effect.
    val retryLoad = remember(retrySignal) {
        {
            retrySignal.value += 1
        }
    }
    // Until hours arrive, shows the loading text, or, once loadError is set, an error banner with
    // a retry button.
    if (hours == null) {
        TikramScreen {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BackButton(onBack)
                loadError.value?.let { message ->
                    Banner(
                        message,
                        BannerKind.Error,
                        action = {
                            GhostButton(ctx.getString(R.string.bh_retry), retryLoad)
                        },
                    )
                } ?: TikramText(ctx.getString(R.string.bh_loading), TikramType.bodyLarge)
            }
        }
        return
    }

    val onHoursChange = remember(
        userId,
        contextKey,
        merchantId,
        authGeneration,
        selectionVersion,
        model,
        saving,
        editor,
        draftRevision,
        saveError,
    ) {
        { updated: MerchantHours ->
            val owner = userId
            val key = contextKey
            val merchant = merchantId
            // Edits are ignored while a save runs or once the owner context no longer matches.
            // Each accepted edit bumps draftRevision, so any pending attempt that recorded the
            // older revision discards its result.
            if (owner != null &&
                key != null &&
                merchant != null &&
                isCurrent(owner, authGeneration, key, merchant, selectionVersion) &&
                !saving.value
            ) {
                draftRevision.value += 1
                editor.value = editor.value.edited(updated)
                saveError.value = null
            }
        }
    }

    val onSave = remember(
        userId,
        contextKey,
        merchantId,
        selectionVersion,
        authGeneration,
        model,
        saving,
        editor,
        draftRevision,
        saveError,
        ctx,
        saveGeneration,
        scope,
    ) {
        save@{
            val owner = userId ?: return@save
            val key = contextKey ?: return@save
            val merchant = merchantId ?: return@save
            // Captures the selection and auth generation at tap time, so the save coroutine is
            // checked against the state the save began under.
            val selection = selectionVersion
            val generation = authGeneration
            if (!isCurrent(owner, generation, key, merchant, selection) || saving.value) return@save
            val dto = editor.value.visible ?: return@save
            val edit = draftRevision.value
            // Validates before any request. A non-null error picks the weekly message when its
            // name is "Weekly" and the closures message otherwise, and no save starts.
            val invalid = merchantHoursValidationError(dto)
            if (invalid != null) {
                saveError.value = ctx.getString(
                    if (invalid.name == "Weekly") R.string.bh_invalid_weekly else R.string.bh_invalid_closures,
                )
                return@save
            }

            // Each save gets a new attempt number. For example, attempt 4 updates the editor or
            // error only if saveGeneration is still 4 and no edit has happened since.
            saveGeneration.value += 1
            val attempt = saveGeneration.value
            saving.value = true
            saveError.value = null
            // The scope comes from rememberCoroutineScope, so a running save is cancelled when
            // this route leaves composition.
            scope.launch {
                val stillCurrent = {
                    isCurrent(owner, generation, key, merchant, selection) &&
                        saveGeneration.value == attempt &&
                        draftRevision.value == edit
                }
                try {
                    val saved = withBusinessHoursRequest(model.backend.ask, generation, key, stillCurrent) {
                        model.backend.pro.saveMerchantHours(dto)
                    }
                    if (stillCurrent()) {
                        // Adopt the saved hours as the new baseline.
                        editor.value = BusinessHoursEditorState(saved)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Throwable) {
                    if (stillCurrent()) {
                        saveError.value = ctx.getString(R.string.bh_save_failed)
                    }
                } finally {
                    // Only the latest attempt clears saving, so an older attempt finishing late
                    // cannot unlock the form while a newer save is still running.
                    if (saveGeneration.value == attempt) {
                        saving.value = false
                    }
                }
            }
        }
    }

    // loading is always false here because loading, and load failure without hours, are handled by
    // the earlier screens.
    MerchantHoursScreen(
        hours = hours,
        loading = false,
        saving = saving.value,
        loadError = loadError.value,
        saveError = saveError.value,
        onBack = onBack,
        onRetry = retryLoad,
        onChange = onHoursChange,
        onSave = onSave,
    )
}
