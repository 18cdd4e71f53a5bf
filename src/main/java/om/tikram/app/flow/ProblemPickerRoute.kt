/*
 * Shows the problem picker screen. It loads the problem taxonomy and the pinned equipment catalog
 * from assets once. It then shows either a multi-stage equipment selection or the plain problem
 * submenu for the model's current parent. FlowModel holds all picker state: this route reads it
 * and passes each tap back as a model call along with the back and go callbacks. The equipment
 * root entry is prepared in a LaunchedEffect, and nothing is drawn while it is pending. Taps on
 * equipment screens pass through a StageTapGuard, which is told after every composition which
 * stage and item are shown.
 */
package om.tikram.app.flow

import android.view.ViewConfiguration
import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.design.AdaptiveNavigationScaffold
import om.tikram.app.design.NavTab
import om.tikram.app.design.customerAdaptiveNavigationItems
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.ask.equipmentItemPage
import om.tikram.app.feature.ask.page
import om.tikram.app.feature.ask.pickerCopy
import om.tikram.app.feature.ask.pickerPhrases
import om.tikram.app.feature.ask.ProblemSubmenuScreen
import om.tikram.app.voice.VoiceEvent

@Composable
fun ProblemPickerRoute(
    model: FlowModel,
    back: () -> Unit,
    go: (String) -> Unit,
    root: (String) -> Unit = go,
) {
    val context = LocalContext.current
    // The tree is parsed once and kept across recompositions because remember has no key. A
    // missing or malformed taxonomy is not caught here, unlike the equipment catalog below.
    val tree = remember {
        ProblemTree.parse(
            context.assets.open("taxonomy.json").bufferedReader().use { it.readText() },
        )
    }
    // Any failure while reading or loading the catalog becomes null. A null catalog makes
    // routeEquipment and equipmentSelection null, so only the plain submenu branch can be shown.
    val pinnedEquipment = remember {
        runCatching {
            context.assets.open("equipment_brands.json").use {
                EquipmentCatalogLoader.loadPinned(it.readBytes())
            }
        }.getOrNull()
    }
    // The projection is keyed on both inputs, so it is rebuilt only when the tree or the pinned
    // catalog changes.
    val routeEquipment = remember(tree, pinnedEquipment) {
        pinnedEquipment?.let { projectEquipmentRouteCatalog(tree, it) }
    }
    // The effect restarts when the model instance or equipmentRootEntryGeneration changes. Bumping
    // the generation in the model therefore re-runs root entry preparation.
    LaunchedEffect(
        model,
        model.equipmentRootEntryGeneration,
    ) { model.prepareEquipmentRootEntry(tree, pinnedEquipment, go) }
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val scope = activeListScope(session, active)
    val household by rememberScopedLoad(scope, model.reloadTick) { model.backend.home.household() }
    // Homes are used only when the loaded household's id matches the active context's householdId.
    // A household left over from an earlier context gives null, and the brand request then gets an
    // empty list.
    val homes = household.valueOrNull?.takeIf { it.id == active?.householdId }?.homes
    val knownEquipmentBrands = requestHomeEquipmentBrands(homes.orEmpty())
    // The label lookup turns a null from equipmentTypeLabel into an empty string. This means every
    // type gets some label, even when it is empty.
    val equipmentSelection = routeEquipment?.let { equipment ->
        model.equipmentPickerUiState(tree, equipment, knownEquipmentBrands) { typeId ->
            equipmentTypeLabel(tree, model.language, typeId) { id -> context.getString(id) }.orEmpty()
        }
    }

    // The page is built on every composition, but only the final else branch uses it.
    val page = tree.page(model.pickerParentId, model.language, pickerCopy(), pickerPhrases())
    AdaptiveNavigationScaffold(
        items = customerAdaptiveNavigationItems(
            selected = NavTab.Ask,
            onSelect = { tab ->
                if (tab == NavTab.Jobs) model.live.jobsSeen()
                model.openTab(tab, go, root)
            },
            jobsBadge = model.live.jobsBadge,
        ),
        {},
        modifier = Modifier.fillMaxSize(),
    ) {
        // The guard has no remember key, so it lives across recompositions. Its window is the
        // platform double-tap timeout in milliseconds, measured with uptimeMillis.
        val stageTapGuard = remember { StageTapGuard(ViewConfiguration.getDoubleTapTimeout().toLong()) { SystemClock.uptimeMillis() } }
        // SideEffect runs after each committed composition, so the guard learns the stage and
        // selected item pair that is actually on screen. The pair is null when there is no
        // equipment selection.
        SideEffect { stageTapGuard.shown(equipmentSelection?.let { it.stage to it.selectedItemId }) }
        // Runs the action only when the tap guard accepts the tap.
        val guarded: (() -> Unit) -> Unit = { action ->
            if (stageTapGuard.accepts()) action()
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Order matters here. The second branch's condition also matches the ITEM stage, so
            // ITEM must be tested first to get the item submenu.
            when {
                equipmentSelection != null && routeEquipment != null &&
                    equipmentSelection.stage == EquipmentPickerStage.ITEM -> {
                    // The ids are put into a set so the tile handler can tell urgent problems
                    // apart from ordinary items.
                    val urgentIds = equipmentSelection.urgentProblems.mapTo(HashSet()) { it.id }
                    // The item parent falls back from the selection's itemParentId to the current
                    // picker parent, then to the first category key. That last step throws if the
                    // tree has no categories.
                    val itemParent = equipmentSelection.itemParentId ?: model.pickerParentId ?: tree.categories.first().key
                    ProblemSubmenuScreen(
                        page = tree.equipmentItemPage(
                            categoryPath = itemParent,
                            items = equipmentSelection.items.map { it.id to it.label },
                            urgent = equipmentSelection.urgentProblems.map { it.id to it.label },
                            urgentTitle = stringResource(R.string.eq_urgent_question),
                            itemTitle = stringResource(R.string.eq_item_question),
                            skipTitle = stringResource(R.string.eq_skip),
                            lang = model.language,
                            copy = pickerCopy(),
                            phrases = pickerPhrases(),
                        ),
                        onBack = { model.cancelEquipmentPicker(tree, back) },
                        onPickTile = { id ->
                            guarded {
                                when {
                                    // The "_skip" id is checked before the others, so a tile with
                                    // that id always skips, even if an urgent problem or item
                                    // shared the id.
                                    id == "_skip" -> model.skipEquipmentPicker(tree, go)
                                    // Any tile id that is neither skip nor urgent is treated as an
                                    // equipment item.
                                    id in urgentIds -> model.selectEquipmentUrgentProblem(tree, id, go)
                                    else -> model.pickEquipmentPickerItem(tree, routeEquipment, id, go)
                                }
                            }
                        },
                        onSomethingElse = { model.pickSomethingElse(tree, go, pinnedEquipment) },
                        onSomethingElseVoice = {
                            model.pickSomethingElse(tree, go, pinnedEquipment)
                            model.voice?.dispatch(VoiceEvent.Click(SystemClock.elapsedRealtime()))
                        },
                    )
                }
                equipmentSelection != null && routeEquipment != null -> {
                    // This is a local function so that onContinue can pass it as a reference.
                    // Called that way it is not wrapped in guarded, unlike the selection handlers.
                    fun continueEquipmentPicker() {
                        model.continueEquipmentPicker(tree, routeEquipment, knownEquipmentBrands, go)
                    }

                    EquipmentSelectionSection(
                        state = equipmentSelection,
                        onBack = { model.cancelEquipmentPicker(tree, back) },
                        onSelectUrgentProblem = { id -> guarded { model.selectEquipmentUrgentProblem(tree, id, go) } },
                        onSelectType = { id ->
                            guarded {
                                // The selection is stored before continuing in the same guarded
                                // action, so continueEquipmentPicker sees the new type.
                                model.selectEquipmentPickerType(routeEquipment, id)
                                continueEquipmentPicker()
                            }
                        },
                        onSelectBrand = { id ->
                            guarded {
                                // This works the same way as the type handler: the brand is stored
                                // first, then the picker moves on.
                                model.selectEquipmentPickerBrand(routeEquipment, id)
                                continueEquipmentPicker()
                            }
                        },
                        onSelectOtherBrand = { guarded { model.selectOtherEquipmentPickerBrand(routeEquipment) } },
                        onOtherBrandChanged = model::updateOtherEquipmentPickerBrand,
                        onTypeUnknown = {
                            guarded {
                                // Marking the type unknown also advances at once through
                                // continueEquipmentPicker.
                                model.markEquipmentPickerTypeUnknown(routeEquipment)
                                continueEquipmentPicker()
                            }
                        },
                        onBrandUnknown = {
                            guarded {
                                // Marking the brand unknown advances the same way.
                                model.markEquipmentPickerBrandUnknown(routeEquipment)
                                continueEquipmentPicker()
                            }
                        },
                        onContinue = ::continueEquipmentPicker,
                        onSkip = { guarded { model.skipEquipmentPicker(tree, go) } },
                    )
                }
                // While root entry is still pending, neither picker is drawn. This keeps the plain
                // submenu off screen until the LaunchedEffect has finished preparing.
                model.equipmentRootEntryPending -> Unit
                else -> ProblemSubmenuScreen(
                    page = page,
                    onBack = { model.pickerBack(tree, back) },
                    onPickTile = { id -> model.pickProblem(tree, id, go, pinnedEquipment) },
                    onSomethingElse = { model.pickSomethingElse(tree, go, pinnedEquipment) },
                    onSomethingElseVoice = {
                        model.pickSomethingElse(tree, go, pinnedEquipment)
                        model.voice?.dispatch(VoiceEvent.Click(SystemClock.elapsedRealtime()))
                    },
                )
            }
            // The gate is composed after the when block inside the same Box, so it is drawn on top
            // of whichever branch is shown.
            JobPlaceGate(model)
        }
    }
}
