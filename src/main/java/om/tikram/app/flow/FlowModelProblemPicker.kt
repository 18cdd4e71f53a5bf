package om.tikram.app.flow

import om.tikram.app.feature.ask.ProblemTree

// The problem picker (ak-problem): its pages, the problem picked, and the equipment picker that
// asks which appliance it is (item, type, brand) when the pinned equipment catalogue maps it.

/** The picker page above the one shown; from the catalogue's root, the picker is left. */
fun FlowModel.pickerBack(tree: ProblemTree, back: () -> Unit) {
    val parent = pickerParentId ?: return back()
    pickerParentId = tree.parentId(parent)
}

/**
 * The row [id] was picked: a row with rows under it opens its page (or, when the equipment
 * catalogue maps it as an item, the equipment picker's item stage); a problem opens its Describe
 * entry, after the equipment picker when the catalogue maps types to it.
 */
fun FlowModel.pickProblem(tree: ProblemTree, id: String, go: (String) -> Unit, pinned: PinnedEquipmentCatalog?) {
    val node = tree.node(id) ?: return
    if (node.children.isNotEmpty()) {
        if (pinned == null || equipmentItemStageAnchor(tree, pinned, node.key) == null) {
            pickerParentId = node.key
        } else {
            openEquipmentItemStage(tree, node.key, fromHomeRoot = false)
        }
        return
    }
    if (pinned != null) {
        val catalog = projectEquipmentRouteCatalog(tree, pinned)
        if (equipmentStepEligible(catalog, node.key)) {
            // One problem as the only item: advancing it gives its type (or brand) stage, with no
            // item stage behind it to go back to.
            val start = EquipmentPickerSession(
                fence = equipmentSelectionFence(),
                stage = EquipmentPickerStage.ITEM,
                originParentId = pickerParentId,
                afterSelectionParentId = pickerParentId,
                targetProblemPath = node.key,
                items = listOf(EquipmentSelectionChoice(node.key, tree.label(node.key, language))),
                selectedItemId = node.key,
            )
            when (val next = advanceEquipmentPicker(catalog, start)) {
                is EquipmentPickerAdvance.ShowStage -> {
                    equipmentPickerSession = next.session.copy(backStack = emptyList())
                    return
                }
                is EquipmentPickerAdvance.Finish, EquipmentPickerAdvance.Invalid -> Unit
            }
        }
    }
    openPickedProblem(tree, node.key, go)
}

/**
 * The customer describes the problem in their own words instead: a new ask in the category the
 * picker shows. What the equipment catalogue maps plays no part in it.
 */
@Suppress("UNUSED_PARAMETER")
fun FlowModel.pickSomethingElse(tree: ProblemTree, go: (String) -> Unit, pinned: PinnedEquipmentCatalog?) {
    val category = pickerParentId?.let { tree.node(it) }?.let { tree.categoryOf(it.key).key }
    equipmentPickerSession = null
    openAsk(go, category = category)
}

/**
 * Opens the Describe entry of the picked problem [key]. A problem that may be urgent (a gas or
 * safety leaf) first stops on the safety card, with the picker's words and class, before anything
 * is sent.
 */
private fun FlowModel.openPickedProblem(tree: ProblemTree, key: String, go: (String) -> Unit) {
    equipmentPickerSession = null
    val node = tree.node(key) ?: return
    val urgent = urgentLeaf(node)
    openComposerForPath(tree, key, if (urgent) ({ }) else go)
    if (!urgent) return
    pickerSafetyText = tree.label(key, language)
    pickerSafetyClass = if (node.cue == "gas") "gas" else immediateSparksClass(node.id, node.cue, node.labels["en"])
    go("ak-safety")
}

// ── The equipment picker ──

/** The fence an equipment picker opened now is bound to: who asks, in which context and ask. */
internal fun FlowModel.equipmentSelectionFence(): EquipmentSelectionFence {
    val state = backend.session.state.value
    return EquipmentSelectionFence(
        ownerId = state.verifiedUserId,
        authGeneration = state.authGeneration,
        contextKey = backend.contexts.active.value?.key,
        contextSelectionVersion = backend.contexts.selectionVersion,
        requestEpoch = askSendEpoch,
        pickerEpoch = equipmentRootEntryGeneration,
    )
}

/** The open equipment picker, while its fence still holds; a stale one is dropped. */
private fun FlowModel.currentEquipmentSession(): EquipmentPickerSession? {
    val session = equipmentPickerSession ?: return null
    if (equipmentFenceIsCurrent(session.fence, equipmentSelectionFence())) return session
    equipmentPickerSession = null
    return null
}

/** Opens the item stage of the equipment item [itemKey]: its problems, the urgent ones apart. */
private fun FlowModel.openEquipmentItemStage(tree: ProblemTree, itemKey: String, fromHomeRoot: Boolean) {
    val item = tree.node(itemKey) ?: return
    equipmentPickerSession = EquipmentPickerSession(
        fence = equipmentSelectionFence(),
        stage = EquipmentPickerStage.ITEM,
        fromHomeRoot = fromHomeRoot,
        originParentId = pickerParentId,
        afterSelectionParentId = itemKey,
        items = itemProblemChoices(tree, item, language),
        urgentProblems = urgentProblemChoices(tree, item, language),
    )
}

/**
 * Runs once after each open of the picker: opened at an equipment item of the catalogue, the
 * picker starts on its item stage rather than the plain page.
 */
@Suppress("UNUSED_PARAMETER")
fun FlowModel.prepareEquipmentRootEntry(tree: ProblemTree, pinned: PinnedEquipmentCatalog?, go: (String) -> Unit) {
    if (!equipmentRootEntryPending) return
    equipmentRootEntryPending = false
    val parent = pickerParentId ?: return
    val anchor = pinned?.let { equipmentItemStageAnchor(tree, it, parent) } ?: return
    openEquipmentItemStage(tree, anchor.itemRouteKey, fromHomeRoot = true)
}

/** What the equipment picker shows, or null when it is not open. */
fun FlowModel.equipmentPickerUiState(
    tree: ProblemTree,
    catalog: EquipmentResearchCatalog,
    knownBrands: Map<String, String>,
    typeLabel: (String) -> String,
): EquipmentSelectionState? {
    val session = currentEquipmentSession()?.let { withKnownEquipmentBrand(catalog, it, knownBrands) } ?: return null
    val problem = session.targetProblemPath?.let { tree.label(it, language) }
    val base = session.choicePath?.let { equipmentSelectionState(catalog, it, problem, session.selection, typeLabel) }
        ?: EquipmentSelectionState(selectedProblem = problem)
    return base.copy(
        itemParentId = session.afterSelectionParentId ?: session.originParentId,
        choicePath = session.choicePath,
        stage = session.stage,
        items = session.items,
        selectedItemId = session.selectedItemId,
        urgentProblems = session.urgentProblems,
    )
}

/** An item of the item stage was picked: on to its type or brand, or on with the problem. */
fun FlowModel.pickEquipmentPickerItem(tree: ProblemTree, catalog: EquipmentResearchCatalog, id: String, go: (String) -> Unit) {
    val session = currentEquipmentSession() ?: return
    val picked = selectEquipmentPickerItem(catalog, session, id) ?: return
    advanceTo(tree, advanceEquipmentPicker(catalog, picked), go)
}

/** Goes on from the type or brand stage, with the brand the home already records preselected. */
fun FlowModel.continueEquipmentPicker(
    tree: ProblemTree,
    catalog: EquipmentResearchCatalog,
    knownBrands: Map<String, String>,
    go: (String) -> Unit,
) {
    val session = currentEquipmentSession()?.let { withKnownEquipmentBrand(catalog, it, knownBrands) } ?: return
    when (val next = advanceEquipmentPicker(catalog, session)) {
        is EquipmentPickerAdvance.ShowStage ->
            equipmentPickerSession = withKnownEquipmentBrand(catalog, next.session, knownBrands)
        else -> advanceTo(tree, next, go)
    }
}

private fun FlowModel.advanceTo(tree: ProblemTree, next: EquipmentPickerAdvance, go: (String) -> Unit) {
    when (next) {
        is EquipmentPickerAdvance.ShowStage -> equipmentPickerSession = next.session
        is EquipmentPickerAdvance.Finish -> finishEquipmentPicker(tree, next.session, go)
        EquipmentPickerAdvance.Invalid -> Unit
    }
}

/**
 * The equipment picker is done: its problem opens, or, when it was an item's page that was
 * answered, the plain picker shows that item's problems.
 */
private fun FlowModel.finishEquipmentPicker(tree: ProblemTree, session: EquipmentPickerSession, go: (String) -> Unit) {
    equipmentPickerSession = null
    val path = session.targetProblemPath ?: session.choicePath ?: session.afterSelectionParentId ?: return
    val node = tree.node(path) ?: return
    if (node.children.isNotEmpty()) pickerParentId = node.key else openPickedProblem(tree, node.key, go)
}

/** Skips the equipment question: on with the problem (or the item's page) as it stands. */
fun FlowModel.skipEquipmentPicker(tree: ProblemTree, go: (String) -> Unit) {
    val session = currentEquipmentSession() ?: return
    finishEquipmentPicker(tree, skipEquipmentPicker(session).session, go)
}

/** An urgent problem offered beside the equipment questions was picked. */
fun FlowModel.selectEquipmentUrgentProblem(tree: ProblemTree, id: String, go: (String) -> Unit) {
    if (tree.node(id) == null) return
    openPickedProblem(tree, id, go)
}

/** Back from the equipment picker: its earlier stage, else the page it was opened over. */
fun FlowModel.cancelEquipmentPicker(tree: ProblemTree, back: () -> Unit) {
    val session = currentEquipmentSession() ?: return pickerBack(tree, back)
    val earlier = retreatEquipmentPicker(session)
    if (earlier != null) {
        equipmentPickerSession = earlier
        return
    }
    equipmentPickerSession = null
    if (session.fromHomeRoot) back() else pickerParentId = session.originParentId
}

private inline fun FlowModel.updateEquipmentSelection(change: (EquipmentPickerSession) -> EquipmentSelection?) {
    val session = currentEquipmentSession() ?: return
    val selection = change(session) ?: return
    equipmentPickerSession = session.copy(selection = selection)
}

fun FlowModel.selectEquipmentPickerType(catalog: EquipmentResearchCatalog, typeId: String) =
    updateEquipmentSelection { s -> s.choicePath?.let { selectEquipmentType(catalog, it, s.selection, typeId) } }

fun FlowModel.markEquipmentPickerTypeUnknown(catalog: EquipmentResearchCatalog) =
    updateEquipmentSelection { s -> s.choicePath?.let { markEquipmentTypeUnknown(catalog, it) } }

fun FlowModel.selectEquipmentPickerBrand(catalog: EquipmentResearchCatalog, brand: String) =
    updateEquipmentSelection { s -> selectEquipmentBrand(catalog, s.selection, brand) }

fun FlowModel.selectOtherEquipmentPickerBrand(catalog: EquipmentResearchCatalog) =
    updateEquipmentSelection { s -> selectOtherEquipmentBrand(catalog, s.selection) }

fun FlowModel.markEquipmentPickerBrandUnknown(catalog: EquipmentResearchCatalog) =
    updateEquipmentSelection { s -> markEquipmentBrandUnknown(catalog, s.selection) }

fun FlowModel.updateOtherEquipmentPickerBrand(value: String) =
    updateEquipmentSelection { s -> updateOtherEquipmentBrand(s.selection, value) }
