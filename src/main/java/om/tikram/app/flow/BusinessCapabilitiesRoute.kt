/*
 * Builds the screen where a pro merchant member views and edits which trades and problem leaves
 * the business handles. Helper functions turn the bundled ProblemTree into trade codes, per-trade
 * leaf ids and display groups, which CapabilityPicker renders as nested checkboxes over a
 * CapabilitySelection. BusinessCapabilitiesRoute loads the merchant's capabilities and keys all
 * page state to the signed-in user, auth generation, merchant context and selection version. It
 * re-checks businessCapabilitiesCurrent before and after every request, so results for a stale
 * identity or context are dropped. Saves carry the loaded version and a write record that is
 * reused on retry, and server errors map to banners, retries or a forced reload.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.newId
import om.tikram.app.design.Banner
import om.tikram.app.design.BackButton
import om.tikram.app.design.BannerKind
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.feature.ask.ProblemNode
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.ask.pickerPhrases

/**
 * Tile values whose trade code differs from the category id; a tile missing here falls through to
 * the category id in capabilityTrades.
 */
private val engineTrades = mapOf("ac" to "hvac", "plumb" to "plumbing", "elec" to "electrical", "appl" to "appliance")

/**
 * Pairs each trade code with its top-level category and skips the category with id "other". For
 * example, a category with tile "plumb" yields "plumbing", while one with an unlisted tile keeps
 * its own id. Order follows tree.categories, which also sets the order of the trade rows in the
 * picker.
 */
internal fun capabilityTrades(tree: ProblemTree): List<Pair<String, ProblemNode>> =
    tree.categories.filterNot { it.id == "other" }.map { (engineTrades[it.tile] ?: it.id) to it }

/**
 * Collects leaves depth-first in tree order. A node without children counts as its own single
 * leaf, and duplicates reached through several paths are kept here.
 */
internal fun capabilityLeaves(node: ProblemNode): List<ProblemNode> =
    if (node.children.isEmpty()) listOf(node) else node.children.flatMap(::capabilityLeaves)

/**
 * An unknown trade gives an empty list. Only leaves whose home category is this trade's category
 * are kept, so a leaf also listed under another category belongs to that other trade alone.
 * Repeated ids collapse to their first occurrence.
 */
internal fun capabilityNodes(tree: ProblemTree, trade: String): List<ProblemNode> {
    val node = capabilityTrades(tree).firstOrNull { it.first == trade }?.second ?: return emptyList()
    return capabilityLeaves(node).filter { tree.homeCategoryOf(it.key).id == node.id }.distinctBy { it.id }
}

/**
 * Maps each trade code to the set of leaf ids it owns; this is the reference set for the
 * unknown-capability check and for the trade toggle and readiness checks of CapabilitySelection.
 */
internal fun capabilityLeafIds(tree: ProblemTree): Map<String, Set<String>> =
    capabilityTrades(tree).associate { (trade, _) -> trade to capabilityNodes(tree, trade).map { it.id }.toSet() }

/**
 * Builds the picker groups for one trade. Direct leaf children owned by the trade form one group
 * keyed by the category itself, placed where the first such leaf stands. Each subcategory becomes
 * a group of its owned leaves and is dropped when empty. For example, children [A leaf, B with x
 * and y, C leaf] give [category: A, C] then [B: x, y].
 */
internal fun capabilityGroups(tree: ProblemTree, trade: String): List<CapabilityGroup> {
    val category = capabilityTrades(tree).firstOrNull { it.first == trade }?.second ?: return emptyList()
    val tradeIds = capabilityNodes(tree, trade).map { it.id }.toSet()
    fun loose(node: ProblemNode) = node.children.isEmpty() && node.id in tradeIds
    // This is -1 when the category has no loose leaves, so no category-keyed group is emitted.
    val insertAt = category.children.indexOfFirst(::loose)
    return category.children.flatMapIndexed { index, node ->
        when {
            index == insertAt -> listOf(CapabilityGroup(
                category.key,
                category.children.filter(::loose).distinctBy { it.id },
            ))
            // Leaf children at any other index emit nothing: loose ones are already in the
            // category group, and the rest belong to other trades.
            node.children.isEmpty() -> emptyList()
            else -> capabilityLeaves(node).filter { tradeIds.contains(it.id) }
                .distinctBy { it.id }
                .takeIf { it.isNotEmpty() }
                ?.let { listOf(CapabilityGroup(node.key, it)) }
                ?: emptyList()
        }
    }
}

/**
 * Resolves display text in three steps: the tree's label for the key or its parent in the given
 * language, then the phrase registered for the key's category id, then that raw id.
 */
internal fun capabilityLabel(tree: ProblemTree, key: String, lang: String, names: Map<String, String>): String {
    val category = tree.categoryOf(key).id
    return tree.labelOrParent(key, lang) ?: names[category] ?: category
}

// True when the loaded capabilities reference trades or nodes that the local taxonomy does not know.
internal fun capabilityUnknown(known: Map<String, Set<String>>, loaded: MerchantCapabilities?): Boolean =
    loaded != null && (
        loaded.tradeCodes.any { code -> !known.containsKey(code) } ||
            loaded.nodeIds.any { node -> known.values.none { it.contains(node) } }
        )

/**
 * Editing requires the owner role on a still-current context, no save in flight or awaiting retry,
 * no capability the local taxonomy cannot show, and no outstanding conflict reload. Any one of
 * these failing turns every checkbox off.
 */
internal fun capabilityEditorEnabled(
    owner: Boolean,
    scopeCurrent: Boolean,
    saving: Boolean,
    pending: Boolean,
    unknownIds: Boolean,
    reloadRequired: Boolean,
): Boolean = owner && scopeCurrent && !saving && !pending && !unknownIds && !reloadRequired

/**
 * Renders one checkbox per trade and, for each selected trade, its groups and leaves. Every change
 * goes back through onSelection as a new CapabilitySelection, so the picker holds no selection
 * state of its own. The three derived structures are recomputed only when the tree instance
 * changes.
 */
@Composable
internal fun CapabilityPicker(
    tree: ProblemTree,
    lang: String,
    selection: CapabilitySelection,
    search: String,
    editable: Boolean,
    onSearch: (String) -> Unit,
    onSelection: (CapabilitySelection) -> Unit,
) {
    val names = pickerPhrases().names
    val trades = remember(tree) { capabilityTrades(tree) }
    val known = remember(tree) { capabilityLeafIds(tree) }
    val groups = remember(tree) { trades.associate { (id, _) -> id to capabilityGroups(tree, id) } }
    Field(stringResource(R.string.bs_cap_search), search, onSearch)
    trades.forEach { (trade, category) ->
        val active = trade in selection.trades
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The editable check inside the callback repeats the enabled flag, so a late event
            // arriving after editing is turned off changes nothing.
            Checkbox(active, { if (editable) onSelection(selection.withTrade(known, trade, it)) }, enabled = editable)
            TikramText(capabilityLabel(tree, category.key, lang, names), TikramType.titleMedium,
                Modifier.weight(1f))
        }
        if (active) groups[trade].orEmpty().forEach { group ->
            val leaves = group.leaves.filter {
                // Search matches the localized label or the raw id, ignoring case, and a blank
                // query shows every leaf. A group with no matching leaf disappears entirely.
                search.isBlank() || capabilityLabel(tree, it.key, lang, names).contains(search, true) ||
                    it.id.contains(search, true)
            }
            if (leaves.isNotEmpty()) {
                // The category-keyed group of loose leaves gets no header, because the trade row
                // above already names it.
                if (group.key != category.key) {
                    TikramText(capabilityLabel(tree, group.key, lang, names), TikramType.bodyLarge)
                }
                // The group box acts on all leaves of the group, not only those matching the
                // search, so selecting a group while filtering also selects hidden leaves. Groups
                // are built non-empty, so the all-check is never vacuously true.
                val ids = group.leaves.map { it.id }.toSet()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(ids.all(selection.nodes::contains),
                        { if (editable) onSelection(selection.withNodes(ids, it)) }, enabled = editable)
                    TikramText(stringResource(R.string.bs_cap_select_group), TikramType.bodyMedium,
                        Modifier.weight(1f))
                }
                leaves.forEach { leaf ->
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().padding(start = 20.dp)) {
                        Checkbox(leaf.id in selection.nodes,
                            { if (editable) onSelection(selection.withNodes(setOf(leaf.id), it)) },
                            enabled = editable)
                        TikramText(capabilityLabel(tree, leaf.key, lang, names), TikramType.bodyMedium,
                            Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * True only when the page's snapshot still matches live state. That means a verified sign-in of
 * the same user id at the same auth generation, and an active pro context with the same key,
 * merchant id and role. The context selection version must be unchanged, and a membership entry
 * with those values must still be listed. A null candidate always fails.
 */
internal fun businessCapabilitiesCurrent(
    model: FlowModel,
    candidate: String?,
    generation: Long,
    key: String?,
    id: String?,
    merchant: UserContext?,
    selection: Long,
): Boolean {
    val current = model.backend.session.state.value
    val context = model.backend.contexts.active.value
    val stillMember = model.backend.contexts.contexts.value.any {
        it.key == key && it.merchantId == id && it.role == merchant?.role
    }
    return candidate != null && current.signedIn && current.verifiedUserId == candidate &&
        current.userId == candidate && current.authGeneration == generation &&
        context?.kind == "pro" && context.key == key && context.merchantId == id &&
        context.role == merchant?.role && model.backend.contexts.selectionVersion == selection &&
        stillMember
}

@Composable
fun BusinessCapabilitiesRoute(model: FlowModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val selection = model.backend.contexts.selectionVersion
    val candidate = currentVerifiedBusinessHoursUser(session)
    // Only a listed pro merchant context with the owner or dispatcher role is handled here;
    // dispatchers get the read-only view because owner is false for them.
    val merchant = active?.takeIf { context ->
        isListedProMerchantContext(context, contexts) && context.role in setOf("owner", "dispatcher")
    }
    val key = merchant?.key
    val id = merchant?.merchantId
    val generation = session.authGeneration
    val owner = merchant?.role == "owner"
    // Parsed once for the life of this composition from the bundled taxonomy asset. It is not
    // keyed, so it survives identity and context changes.
    val tree = remember {
        ProblemTree.parse(context.assets.open("taxonomy.json").bufferedReader().use { it.readText() })
    }
    // Every piece of page state is keyed to the identity and context snapshot. A change of user,
    // auth generation, merchant or selection version therefore starts from fresh defaults instead
    // of showing another context's data.
    var loaded by remember(candidate, generation, key, id, selection) { mutableStateOf<MerchantCapabilities?>(null) }
    var current by remember(candidate, generation, key, id, selection) { mutableStateOf(CapabilitySelection()) }
    var pending by remember(candidate, generation, key, id, selection) { mutableStateOf<CapabilityWrite?>(null) }
    var loading by remember(candidate, generation, key, id, selection) { mutableStateOf(false) }
    var saving by remember(candidate, generation, key, id, selection) { mutableStateOf(false) }
    var error by remember(candidate, generation, key, id, selection) { mutableStateOf<Int?>(null) }
    var loadError by remember(candidate, generation, key, id, selection) { mutableStateOf(false) }
    var reloadRequired by remember(candidate, generation, key, id, selection) { mutableStateOf(false) }
    var refresh by remember(candidate, generation, key, id, selection) { mutableStateOf(0) }
    var search by remember(candidate, generation, key, id, selection) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val lang = model.language

    // Reloads whenever the snapshot changes or a retry button bumps refresh. Clearing pending here
    // drops any unsent retry write, since that write was built against a version the reload may
    // replace.
    LaunchedEffect(candidate, generation, key, id, selection, refresh) {
        loaded = null
        pending = null
        loadError = false
        if (candidate == null || key == null || id == null ||
            !businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection)) return@LaunchedEffect
        loading = true
        try {
            val result = withBusinessHoursRequest(
                model.backend.ask,
                generation,
                key,
                { businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection) },
            ) {
                model.backend.pro.merchantCapabilities()
            }
            // The response is published only if the snapshot is still current after the await, so
            // a reply for an earlier user or merchant is discarded. A successful reload also
            // clears the conflict lock and any error banner.
            if (businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection)) {
                loaded = result
                current = CapabilitySelection.of(result)
                reloadRequired = false
                error = null
            }
        } catch (failure: CancellationException) {
            // Rethrown so that cancellation, caused by a key change or by leaving the screen,
            // stops the coroutine instead of showing a load error.
            throw failure
        } catch (failure: Throwable) {
            if (businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection)) loadError = true
        } finally {
            // Loading is always cleared, so a load that ends stale falls back to the retry banner.
            loading = false
        }
    }
    val known = remember(tree) { capabilityLeafIds(tree) }
    // A null loaded counts as known, so unknown stays false before the first load completes.
    val unknown = capabilityUnknown(known, loaded)
    val editable = capabilityEditorEnabled(
        owner,
        businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection),
        saving,
        pending != null,
        unknown,
        reloadRequired,
    )

    TikramScreen {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            BackButton(onBack)
            SectionTitle(stringResource(R.string.bs_what_you_do))
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Branches are checked in order: no eligible context, load in flight, no data yet
                // (initial or failed), then the editor.
                if (merchant == null || candidate == null) {
                    Banner(stringResource(R.string.bs_cap_owner_only), BannerKind.Error)
                } else if (loading) {
                    error?.let { Banner(stringResource(it), BannerKind.Error) }
                    TikramText(stringResource(R.string.bs_cap_loading), TikramType.bodyMedium)
                } else if (loaded == null) {
                    error?.let { Banner(stringResource(it), BannerKind.Error) }
                    Banner(
                        stringResource(if (loadError) R.string.bs_cap_load_failed else R.string.bs_cap_loading),
                        BannerKind.Error,
                    ) {
                        GhostButton(stringResource(R.string.bs_cap_retry), { refresh += 1 })
                    }
                } else {
                    if (!owner) Banner(stringResource(R.string.bs_cap_read_only))
                    if (unknown) Banner(stringResource(R.string.bs_cap_unknown), BannerKind.Error)
                    error?.let {
                        Banner(stringResource(it), BannerKind.Error) {
                            // Only conflict and invalid errors offer a reload, since both mean the
                            // local selection or version disagrees with the server. The reload
                            // clears pending and replaces the selection with server state.
                            if (it == R.string.bs_cap_conflict || it == R.string.bs_cap_invalid) {
                                GhostButton(stringResource(R.string.bs_cap_retry), { refresh += 1 })
                            }
                        }
                    }
                    // Any edit dismisses the current error banner.
                    CapabilityPicker(tree, lang, current, search, editable, { search = it }) {
                        current = it
                        error = null
                    }
                }
            }
            // The save button is hidden for dispatchers, before the first load, when the taxonomy
            // cannot represent the loaded data, and after a conflict until a reload succeeds.
            if (owner && loaded != null && !unknown && !reloadRequired) {
                val ready = current.ready(known)
                PrimaryButton(stringResource(when {
                    saving -> R.string.bs_cap_saving
                    // A failed write stays pending, so the button offers to resend it.
                    pending != null -> R.string.bs_cap_retry
                    else -> R.string.bs_cap_save
                }), {
                    val base = loaded ?: return@PrimaryButton
                    if (!businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection) ||
                        saving || !ready) return@PrimaryButton
                    // An existing pending write is resent unchanged, with the same body, base
                    // version and generated key, so a retry after an uncertain failure repeats the
                    // first request rather than forming a new one. The editor stays locked while a
                    // write is pending, so the selection cannot drift from it.
                    val write = pending ?: CapabilityWrite(current.request(), base.version, newId()).also { pending = it }
                    // Set before launching, so a second tap in the same frame hits the saving
                    // guard.
                    saving = true
                    error = null
                    scope.launch {
                        // Re-checked inside the coroutine because the snapshot can change between
                        // the tap and the coroutine starting. A stale save is abandoned and its
                        // pending write dropped.
                        if (key == null ||
                            !businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection)) {
                            pending = null
                            saving = false
                            return@launch
                        }
                        saving = true
                        try {
                            val response = withBusinessHoursRequest(
                                model.backend.ask,
                                generation,
                                key,
                                { businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection) },
                            ) {
                                model.backend.pro.saveMerchantCapabilities(write.body, write.version, write.key)
                            }
                            if (businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection)) {
                                loaded = response
                                current = CapabilitySelection.of(response)
                                pending = null
                                error = null
                            }
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: AuthIdentityChangedException) {
                            // Auth or membership moved; its owner is no longer this page.
                        } catch (failure: TikramApiException) {
                            if (businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection)) {
                                // For example, a 409 shows the conflict banner and sets
                                // reloadRequired, which hides the save button and locks editing
                                // until a retry reload succeeds. A 422 shows the invalid banner
                                // while the write stays pending.
                                error = when (failure.status) {
                                    409 -> R.string.bs_cap_conflict
                                    400, 422 -> R.string.bs_cap_invalid
                                    410 -> R.string.bs_cap_gone
                                    401, 403 -> R.string.err_session_invalid
                                    else -> R.string.bs_cap_failed
                                }
                                if (failure.status == 409) reloadRequired = true
                            }
                        } catch (failure: Throwable) {
                            if (businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection)) {
                                error = R.string.bs_cap_failed
                            }
                        } finally {
                            // Cleared only while the snapshot is current. When a remember key has
                            // changed, the page already holds a fresh false saving state.
                            if (businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection)) saving = false
                        }
                    }
                }, Modifier.fillMaxWidth(),
                    enabled = businessCapabilitiesCurrent(model, candidate, generation, key, id, merchant, selection) && !saving && ready)
            }
        }
    }
}
