/*
 * Drives a three-stage equipment picker (item, then type, then brand) and derives what the screens
 * show and what gets stored. Sessions and selections are treated as immutable: each step returns a
 * copy, or null or Invalid when the input does not fit the catalog for the current problem path.
 * Advancing pushes the stage being left onto the back stack and retreating pops it.
 * equipmentSelectionValue runs last and keeps only answers the catalog still accepts. Free-text
 * brands are normalized whenever they are stored, shown or turned into a value.
 */
package om.tikram.app.flow

import java.util.Locale
import om.tikram.app.data.model.Home

internal const val EQUIPMENT_BRAND_SEARCH_MIN = 8

/**
 * Lowercases with Locale.ROOT so the result does not vary with the device language, then keeps
 * letters and digits only; for example "A.O. Smith" becomes "aosmith".
 */
private fun brandSearchKey(text: String): String =
    text.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

// Matches brand labels against the query by letters and digits only, prefix matches first; a query
// without any letters or digits returns the shown brands unchanged.
internal fun brandSearchResults(
    query: String,
    shown: List<EquipmentSelectionChoice>,
    past: List<EquipmentSelectionChoice>,
): List<EquipmentSelectionChoice> {
    val key = brandSearchKey(query)
    if (key.isEmpty()) return shown
    // Sorting comes before partition, and partition keeps order, so both groups stay alphabetical.
    // For example, query "Car" puts "Carrier" (prefix) ahead of "Bryant Carrier" (contains "car").
    return (shown + past)
        .sortedBy { it.label.lowercase(Locale.ROOT) }
        .filter { brandSearchKey(it.label).contains(key) }
        .partition { brandSearchKey(it.label).startsWith(key) }
        .let { (startingWith, containing) -> startingWith + containing }
}

/**
 * Both limits apply to free-text brands, and whichever is reached first ends the text; 60 code
 * points of at most 4 UTF-8 bytes each come to at most 240 bytes.
 */
const val EQUIPMENT_OTHER_BRAND_MAX_UTF8_BYTES = 240
const val EQUIPMENT_OTHER_BRAND_MAX_CODE_POINTS = 60

// Moves the picker one stage forward: a chosen item leads to its type stage, to its brand stage when it
// maps to a single type, or straight to a finish when there is nothing left to ask.
internal fun advanceEquipmentPicker(
    catalog: EquipmentResearchCatalog,
    session: EquipmentPickerSession,
): EquipmentPickerAdvance {
    return when (session.stage) {
        EquipmentPickerStage.ITEM -> {
            // The chosen id must match exactly one item in the session, otherwise the step is
            // Invalid.
            val itemId = session.selectedItemId ?: return EquipmentPickerAdvance.Invalid
            val item = session.items.singleOrNull { it.id == itemId } ?: return EquipmentPickerAdvance.Invalid
            val typeIds = catalog.typeIdsFor(item.id)
            when {
                // With no types there is nothing to ask, so the step finishes with an empty
                // selection and no stored value.
                typeIds.isEmpty() -> EquipmentPickerAdvance.Finish(
                    session.copy(
                        subsystemId = item.id,
                        choicePath = item.id,
                        selection = EquipmentSelection(),
                    ),
                    null,
                )
                // A single type is chosen automatically and the type stage is never shown.
                typeIds.size == 1 -> {
                    val typeId = typeIds.single()
                    if (catalog.brandsFor(typeId).isEmpty()) {
                        EquipmentPickerAdvance.Finish(
                            session.copy(
                                subsystemId = item.id,
                                choicePath = item.id,
                                selection = EquipmentSelection(typeId = typeId),
                            ),
                            EquipmentSelectionValue(typeId),
                        )
                    } else {
                        // Only ITEM is pushed, because the type stage was skipped, so going back
                        // from the brand stage returns to the item list.
                        EquipmentPickerAdvance.ShowStage(
                            session.copy(
                                stage = EquipmentPickerStage.BRAND,
                                backStack = session.backStack + EquipmentPickerStage.ITEM,
                                subsystemId = item.id,
                                choicePath = item.id,
                                selection = EquipmentSelection(typeId = typeId),
                            ),
                        )
                    }
                }
                else -> EquipmentPickerAdvance.ShowStage(
                    session.copy(
                        stage = EquipmentPickerStage.TYPE,
                        backStack = session.backStack + EquipmentPickerStage.ITEM,
                        subsystemId = item.id,
                        choicePath = item.id,
                        selection = EquipmentSelection(),
                    ),
                )
            }
        }
        // Skipped or "not sure" answers finish with the session unchanged and no stored value.
        EquipmentPickerStage.TYPE -> {
            val selection = session.selection
            if (selection.skipped || selection.typeUnknown) {
                EquipmentPickerAdvance.Finish(session, null)
            } else {
                val path = session.choicePath ?: return EquipmentPickerAdvance.Invalid
                val typeId = selection.typeId ?: return EquipmentPickerAdvance.Invalid
                // Rechecks that the type still belongs to the path, since the selection may be
                // older than the catalog.
                if (typeId !in catalog.typeIdsFor(path)) return EquipmentPickerAdvance.Invalid
                if (catalog.brandsFor(typeId).isEmpty()) {
                    EquipmentPickerAdvance.Finish(session, EquipmentSelectionValue(typeId))
                } else {
                    // TYPE is pushed so that going back from the brand stage returns to the type
                    // list.
                    EquipmentPickerAdvance.ShowStage(
                        session.copy(
                            stage = EquipmentPickerStage.BRAND,
                            backStack = session.backStack + EquipmentPickerStage.TYPE,
                        ),
                    )
                }
            }
        }
        EquipmentPickerStage.BRAND -> {
            val path = session.choicePath ?: return EquipmentPickerAdvance.Invalid
            val typeId = session.selection.typeId ?: return EquipmentPickerAdvance.Invalid
            if (typeId !in catalog.typeIdsFor(path)) return EquipmentPickerAdvance.Invalid
            // The value can still be null, for example when the step is not eligible for the path.
            EquipmentPickerAdvance.Finish(session, equipmentSelectionValue(catalog, path, session.selection))
        }
    }
}

// Preselects the brand already recorded for the selected type when the brand stage has no answer yet.
internal fun withKnownEquipmentBrand(
    catalog: EquipmentResearchCatalog,
    session: EquipmentPickerSession,
    knownBrands: Map<String, String>,
): EquipmentPickerSession {
    val selection = session.selection
    // Only an empty brand stage is filled, so a brand, an "other" choice or "not sure" the user
    // already gave is never overwritten.
    if (session.stage != EquipmentPickerStage.BRAND || selection.brand != null ||
        selection.otherBrandSelected || selection.brandUnknown
    ) {
        return session
    }
    val typeId = selection.typeId ?: return session
    val known = knownBrands[typeId] ?: return session
    // A recorded brand that is not among the catalog brands for the type gives null here, and the
    // session stays as it was.
    val selected = selectEquipmentBrand(catalog, selection, known) ?: return session
    return session.copy(selection = selected)
}

// The only home, or else the single default home, supplies the recorded brands.
internal fun requestHomeEquipmentBrands(homes: List<Home>): Map<String, String> {
    // An empty list, or several homes with no single default, yields an empty map.
    val home = homes.singleOrNull() ?: homes.singleOrNull { it.isDefault }
    return home?.equipmentBrands.orEmpty()
}

/**
 * Returns null when the back stack is empty. Only the stage and stack change; the selection is
 * kept.
 */
internal fun retreatEquipmentPicker(session: EquipmentPickerSession): EquipmentPickerSession? {
    val previous = session.backStack.lastOrNull() ?: return null
    return session.copy(stage = previous, backStack = session.backStack.dropLast(1))
}

internal fun selectEquipmentPickerItem(
    catalog: EquipmentResearchCatalog,
    session: EquipmentPickerSession,
    itemRouteKey: String,
): EquipmentPickerSession? {
    // Null unless the picker is at the item stage and the key names one of the session's items.
    if (session.stage != EquipmentPickerStage.ITEM || session.items.none { it.id == itemRouteKey }) return null
    return session.copy(selectedItemId = itemRouteKey)
}

/**
 * Gives the finished result, or null when advancing would show another stage or is Invalid; with
 * skip set, no validation runs.
 */
internal fun finishEquipmentPicker(
    catalog: EquipmentResearchCatalog,
    session: EquipmentPickerSession,
    skip: Boolean = false,
): EquipmentPickerAdvance.Finish? {
    val result = if (skip) skipEquipmentPicker(session) else advanceEquipmentPicker(catalog, session)
    return when (result) {
        is EquipmentPickerAdvance.Finish -> result
        is EquipmentPickerAdvance.ShowStage, EquipmentPickerAdvance.Invalid -> null
    }
}

/**
 * Compares with ==, so the equals of EquipmentSelectionFence decides what counts as current.
 */
internal fun equipmentFenceIsCurrent(
    expected: EquipmentSelectionFence,
    current: EquipmentSelectionFence,
): Boolean = expected == current

/**
 * Always finishes with no stored value and leaves the stage and back stack untouched.
 */
internal fun skipEquipmentPicker(session: EquipmentPickerSession): EquipmentPickerAdvance.Finish =
    EquipmentPickerAdvance.Finish(session.copy(selection = skipEquipmentSelection()), null)

internal fun equipmentStepEligible(catalog: EquipmentResearchCatalog, problemPath: String): Boolean =
    catalog.isStepEligible(problemPath)

/**
 * Runs of whitespace become one space, leading and trailing whitespace is dropped, and truncation
 * happens only between whole code points.
 */
private fun String.normalizeBoundedOtherBrand(maxCodePoints: Int, maxBytes: Int): String {
    // A non-positive limit or an empty string gives an empty result.
    if (maxCodePoints <= 0 || maxBytes <= 0 || isEmpty()) return ""
    val output = StringBuilder()
    var copied = 0
    var bytes = 0
    var pendingSpace = false
    var index = 0
    while (index < length && copied < maxCodePoints) {
        val codePoint = codePointAt(index)
        // Steps past both chars of a surrogate pair, so the count is in code points, not chars.
        index += Character.charCount(codePoint)
        if (isBidiFormattingControl(codePoint)) continue
        // The space is only remembered once output has text, and it is written only before the
        // next kept code point, so the result never starts or ends with a space.
        if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
            pendingSpace = output.isNotEmpty()
            continue
        }
        // Control characters are dropped.
        if (Character.getType(codePoint) == Character.CONTROL.toInt()) continue
        // UTF-8 length of the code point, taken from its value range.
        val codePointBytes = when {
            codePoint <= 0x7F -> 1
            codePoint <= 0x7FF -> 2
            codePoint <= 0xFFFF -> 3
            else -> 4
        }
        val separatorBytes = if (pendingSpace) 1 else 0
        // A remembered space costs one code point and one byte and is never written alone. With 59
        // code points already copied and a space pending, 59+1+1 = 61 > 60, so copying stops
        // without a trailing space.
        if (copied + separatorBytes + 1 > maxCodePoints || bytes + separatorBytes + codePointBytes > maxBytes) break
        if (pendingSpace) {
            output.append(' ')
            copied += 1
            bytes += 1
        }
        output.appendCodePoint(codePoint)
        copied += 1
        bytes += codePointBytes
        pendingSpace = false
    }
    return output.toString()
}

/**
 * Matches the Unicode directional marks and the embedding, override and isolate controls, so they
 * are removed from free text.
 */
private fun isBidiFormattingControl(codePoint: Int): Boolean =
    codePoint == 0x200E ||
        codePoint == 0x200F ||
        codePoint == 0x061C ||
        codePoint in 0x202A..0x202E ||
        codePoint in 0x2066..0x206F

// typeLabel resolves catalog ids to display labels; types without a label are left out.
internal fun equipmentSelectionState(
    catalog: EquipmentResearchCatalog,
    problemPath: String,
    selectedProblem: String?,
    selection: EquipmentSelection = EquipmentSelection(),
    typeLabel: (String) -> String,
): EquipmentSelectionState {
    val problemTypeIds = catalog.typeIdsFor(problemPath)
    val types = problemTypeIds.mapNotNull { id ->
        typeLabel(id).takeIf { it.isNotBlank() }?.let { label -> EquipmentSelectionChoice(id, label) }
    }
    // A stored type counts only while it is still offered for the path and not marked "not sure"
    // or skipped.
    val selectedType = selection.typeId?.takeIf {
        it in problemTypeIds && !selection.typeUnknown && !selection.skipped
    }
    val effectiveType = selectedType
    // "Not sure" holds unless skipped; an eligible step without any labelled type is treated the same.
    val typeUnknown = !selection.skipped &&
        (selection.typeUnknown || catalog.isStepEligible(problemPath) && types.isEmpty())
    // With no effective type there are no brands to offer.
    val typeBrands = effectiveType?.let(catalog::brandsFor).orEmpty()
    val verifiedBrands = typeBrands.filter { it.evidence != EquipmentBrandEvidence.PAST }
    val pastBrands = typeBrands.filter { it.evidence == EquipmentBrandEvidence.PAST }
    // Past-household brands are listed apart from the catalog's own; when a type has no brands of its
    // own, the past-household brands become the ordinary choices.
    val withoutVerified = pastBrands.takeIf { verifiedBrands.isNotEmpty() }.orEmpty()
    // If verified brands are [A] and past brands [B], brands are [A] and pastBrands are [B]; with
    // no verified brands, brands are [B] and pastBrands are empty. Each choice uses the brand name
    // as both id and label.
    val ordinaryBrands = (verifiedBrands.takeIf { it.isNotEmpty() } ?: verifiedBrands + pastBrands)
        .map { brand -> EquipmentSelectionChoice(brand.name, brand.name) }
    val pastEvidenceChoices = withoutVerified.map { brand ->
        EquipmentSelectionChoice(brand.name, brand.name)
    }
    // A brand counts only if it is still listed in either group and neither "other" nor "not sure"
    // is set.
    val selectedBrand = effectiveType?.let { type ->
        selection.brand?.takeIf { brandName ->
            !selection.otherBrandSelected && !selection.brandUnknown &&
                (ordinaryBrands.any { it.id == brandName } || pastEvidenceChoices.any { it.id == brandName })
        }
    }
    // Brand, "other" and "not sure" are mutually exclusive here, with a valid brand first, then
    // "other", then "not sure".
    val otherSelected = effectiveType != null && selection.otherBrandSelected &&
        selectedBrand == null && !selection.brandUnknown
    return EquipmentSelectionState(
        selectedProblem = selectedProblem,
        types = types,
        selectedTypeId = effectiveType,
        typeUnknown = typeUnknown,
        brands = ordinaryBrands,
        pastBrands = pastEvidenceChoices,
        selectedBrandId = selectedBrand,
        otherBrandSelected = otherSelected,
        otherBrand = selection.otherBrand.normalizeBoundedOtherBrand(
            EQUIPMENT_OTHER_BRAND_MAX_CODE_POINTS,
            EQUIPMENT_OTHER_BRAND_MAX_UTF8_BYTES,
        ).takeIf { otherSelected }.orEmpty(),
        brandUnknown = effectiveType != null && selection.brandUnknown && selectedBrand == null && !otherSelected,
        stepEligible = catalog.isStepEligible(problemPath),
    )
}

// Choosing a different type clears any earlier brand answer.
internal fun selectEquipmentType(
    catalog: EquipmentResearchCatalog,
    problemPath: String,
    current: EquipmentSelection,
    typeId: String,
): EquipmentSelection? {
    if (typeId !in catalog.typeIdsFor(problemPath)) return null
    // Reselecting the current valid type returns the selection as is, so its brand answer is kept.
    if (current.typeId == typeId && !current.typeUnknown && !current.skipped) return current
    return EquipmentSelection(typeId = typeId)
}

/**
 * Null when the step is not eligible; otherwise a fresh selection that drops any type and brand.
 */
internal fun markEquipmentTypeUnknown(catalog: EquipmentResearchCatalog, problemPath: String): EquipmentSelection? {
    if (!catalog.isStepEligible(problemPath)) return null
    return EquipmentSelection(typeUnknown = true)
}

internal fun selectEquipmentBrand(
    catalog: EquipmentResearchCatalog,
    current: EquipmentSelection,
    brand: String,
): EquipmentSelection? {
    // Requires a concrete type that is not marked "not sure" or skipped.
    val typeId = current.typeId?.takeIf { !current.typeUnknown && !current.skipped } ?: return null
    // The name must exactly match one of the catalog brands for the type, past-household ones
    // included.
    if (catalog.brandsFor(typeId).none { it.name == brand }) return null
    return current.copy(
        brand = brand,
        otherBrandSelected = false,
        otherBrand = "",
        brandUnknown = false,
    )
}

internal fun selectOtherEquipmentBrand(
    catalog: EquipmentResearchCatalog,
    current: EquipmentSelection,
): EquipmentSelection? {
    val typeId = current.typeId?.takeIf { !current.typeUnknown && !current.skipped } ?: return null
    // Null when the catalog does not know the type; otherwise switches to "other" and keeps any
    // text already typed.
    if (!catalog.hasKnownType(typeId)) return null
    return current.copy(
        brand = null,
        otherBrandSelected = true,
        brandUnknown = false,
    )
}

/**
 * Ignored unless "other" is chosen and the step is not skipped. The stored text never ends in a
 * space, since normalization drops trailing whitespace.
 */
internal fun updateOtherEquipmentBrand(current: EquipmentSelection, value: String): EquipmentSelection {
    if (!current.otherBrandSelected || current.skipped) return current
    return current.copy(
        otherBrand = value.normalizeBoundedOtherBrand(EQUIPMENT_OTHER_BRAND_MAX_CODE_POINTS, EQUIPMENT_OTHER_BRAND_MAX_UTF8_BYTES),
    )
}

internal fun markEquipmentBrandUnknown(
    catalog: EquipmentResearchCatalog,
    current: EquipmentSelection,
): EquipmentSelection? {
    // Same preconditions as selectOtherEquipmentBrand; clears both the named brand and the free
    // text.
    val typeId = current.typeId?.takeIf { !current.typeUnknown && !current.skipped } ?: return null
    if (!catalog.hasKnownType(typeId)) return null
    return current.copy(
        brand = null,
        otherBrandSelected = false,
        otherBrand = "",
        brandUnknown = true,
    )
}

/**
 * A fresh selection with only the skipped flag, dropping any type and brand answers.
 */
internal fun skipEquipmentSelection(): EquipmentSelection = EquipmentSelection(skipped = true)

// The value to store for a finished step: only a type valid for the problem path, and a brand that is
// either one of the type's catalog brands or a non-empty normalized free-text brand.
internal fun equipmentSelectionValue(
    catalog: EquipmentResearchCatalog,
    problemPath: String,
    selection: EquipmentSelection,
): EquipmentSelectionValue? {
    // Ineligible, skipped or "not sure" steps store nothing.
    if (!catalog.isStepEligible(problemPath) || selection.skipped || selection.typeUnknown) return null
    val typeId = selection.typeId?.takeIf { it in catalog.typeIdsFor(problemPath) } ?: return null
    val brand = selection.brand?.takeIf { name ->
        !selection.otherBrandSelected && !selection.brandUnknown &&
            catalog.brandsFor(typeId).any { it.name == name }
    }
    // Free text is normalized again, and text that becomes empty, such as only spaces and
    // direction marks, turns into null.
    val brandOther = selection.otherBrand
        .takeIf { selection.otherBrandSelected && !selection.brandUnknown && brand == null }
        ?.normalizeBoundedOtherBrand(EQUIPMENT_OTHER_BRAND_MAX_CODE_POINTS, EQUIPMENT_OTHER_BRAND_MAX_UTF8_BYTES)
        ?.takeIf { it.isNotEmpty() }
    // Both brand fields may be null, which stores the type alone.
    return EquipmentSelectionValue(typeId, brand, brandOther)
}
