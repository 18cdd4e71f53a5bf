/*
 * Edits one business's coverage for the active listed owner context. An identity scope (user,
 * sign-in generation, context key, merchant, selection version) is built from the session and
 * context flows, and every piece of page state is keyed on it. One effect reads the coverage into
 * a load state and an editable draft. Save sends the whole draft and puts the server's reply back
 * into both. Each read or save result is written only if that scope is still current. The calling
 * page draws its own fields through [body]; this composable draws the banners and the save button.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.data.model.MerchantCoverageIn
import om.tikram.app.feature.roles.ProMeStatusScope
import om.tikram.app.design.BackButton
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.GhostButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType

/**
 * The save body carries zones, cells and pin together, so a page that edits only one of them sends
 * the others back unchanged.
 */
private fun MerchantCoverage.draft() = MerchantCoverageIn(zones, cells, pin)

/**
 * The owner's coverage pages (where the business works, its location): one read and one save of
 * the whole coverage, each bound to the owner context the page opened in, as the hours page does.
 * [body] edits the draft; the rest of the coverage is saved back as it was read.
 */
@Composable
internal fun BusinessCoverageEditor(
    model: FlowModel,
    onBack: () -> Unit,
    title: String,
    saveLabel: String,
    body: @Composable ColumnScope.(draft: MerchantCoverageIn, onDraft: (MerchantCoverageIn) -> Unit, editable: Boolean) -> Unit,
) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    // Part of the scope, so a change of selection makes a new scope even when the owner stays the
    // same.
    val selectionVersion = model.backend.contexts.selectionVersion
    val owner = active?.takeIf { isListedProOwnerContext(it, contexts) }
    val userId = currentVerifiedBusinessHoursUser(session)
    val generation = session.authGeneration
    val merchantId = owner?.merchantId
    // The scope exists only when the owner context, a verified user and a merchant id are all
    // known. A null scope shows the owner-only banner and blocks both load and save.
    val requestScope = if (owner != null && userId != null && merchantId != null) {
        ProMeStatusScope(userId, generation, owner.key, merchantId, "owner", selectionVersion)
    } else null
    // Keyed on the whole identity, so another owner, sign-in or selection starts with no draft.
    var load by remember(requestScope) { mutableStateOf<CoverageLoad>(CoverageLoad.Loading) }
    var draft by remember(requestScope) { mutableStateOf<MerchantCoverageIn?>(null) }
    var saving by remember(requestScope) { mutableStateOf(false) }
    var saveFailed by remember(requestScope) { mutableStateOf(false) }
    var retry by remember(requestScope) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Checked again after each suspension, so a result for an owner context that is no longer
    // current is thrown away.
    val current = { requestScope != null && isCurrentProMeScope(model, requestScope) }

    // Bumping retry runs the read again for the same scope.
    LaunchedEffect(requestScope, retry) {
        load = CoverageLoad.Loading
        // Clearing the draft here drops unsaved edits on a retry and shows the loading text until
        // the read returns.
        draft = null
        if (requestScope == null) return@LaunchedEffect
        val result = loadCoverage { businessCoverageResult(model, generation, requestScope.contextKey, current) }
        // A read that finishes after the owner context changed is dropped.
        if (current()) {
            load = result
            draft = (result as? CoverageLoad.Loaded)?.coverage?.draft()
        }
    }

    val save = save@{
        val body = draft ?: return@save
        // The saving flag stops a second tap from starting a save that overlaps the first.
        if (requestScope == null || saving || !current()) return@save
        saving = true
        saveFailed = false
        // The scope belongs to this composable, so leaving the page cancels a save in progress;
        // cancellation is rethrown below instead of being shown as a failed save.
        scope.launch {
            try {
                val saved = businessCoverageOutcome(model, generation, requestScope.contextKey, current, body)
                if (current()) {
                    // The saved coverage replaces the draft, so the page shows what the server
                    // stored, not what was typed.
                    load = CoverageLoad.Loaded(saved)
                    draft = saved.draft()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The draft is kept after a failure, so pressing save again sends the same edits.
                if (current()) saveFailed = true
            } finally {
                // Cleared on every outcome, cancellation included, so the button does not stay in
                // its loading state.
                saving = false
            }
        }
    }

    TikramScreen {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BackButton(onBack)
            SectionTitle(title)
            val shown = draft
            // The order matters: the draft stays null after a failed or unavailable read, so those
            // branches must come before the loading branch or the page would show loading forever.
            when {
                requestScope == null -> Banner(stringResource(R.string.bs_coverage_owner_only), BannerKind.Error)
                load == CoverageLoad.Failed -> Banner(
                    stringResource(R.string.bs_coverage_load_failed),
                    BannerKind.Error,
                    action = { GhostButton(stringResource(R.string.bh_retry), { retry += 1 }) },
                )
                load == CoverageLoad.Unavailable -> TikramText(stringResource(R.string.bs_coming_soon), TikramType.bodyLarge)
                shown == null -> TikramText(stringResource(R.string.bs_coverage_loading), TikramType.bodyLarge)
                else -> {
                    // Any edit hides an earlier save failure, and fields are read-only while a
                    // save runs.
                    body(shown, { draft = it; saveFailed = false }, !saving)
                    if (saveFailed) Banner(stringResource(R.string.bs_coverage_save_failed), BannerKind.Error)
                    PrimaryButton(saveLabel, save, enabled = !saving, loading = saving)
                }
            }
        }
    }
}
