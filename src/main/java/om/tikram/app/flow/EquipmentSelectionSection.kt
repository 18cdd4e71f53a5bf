/*
 * Draws the equipment context picker as one scrolling column of full-width tiles. It reads
 * everything from an EquipmentSelectionState and reports each choice through callbacks, never
 * changing that state itself. Urgent problems are listed on every stage; below them the body
 * switches on state.stage, showing type tiles for TYPE and, for BRAND, brand tiles with an
 * optional search field and a typed-brand field. The only state held locally is the brand search
 * query. All tiles go through the private ChoiceTile, whose TileIcon variant picks what fills a
 * fixed-size visual slot. Skip is always offered, while continue appears only on the brand step
 * after a pick.
 */
package om.tikram.app.flow

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TopBarBackHandler
import om.tikram.app.design.localTikramColors
import om.tikram.app.feature.ask.ProblemGlyphIcon

/**
 * Test tag on the brand search field so UI tests can find it; internal keeps it visible within the
 * module.
 */
internal const val BrandSearchTag = "equipment-brand-search"

/**
 * Equipment context screen: every choice is a full-width tile (icon + title +
 * chevron), urgent problems get an ember edge, and "I don't know" is itself
 * one of the tiles. Type step first, brand step second.
 */
@Composable
fun EquipmentSelectionSection(
    state: EquipmentSelectionState,
    onBack: () -> Unit = {},
    onSelectUrgentProblem: (String) -> Unit = {},
    onSelectType: (String) -> Unit,
    onSelectBrand: (String) -> Unit,
    onSelectOtherBrand: () -> Unit,
    onOtherBrandChanged: (String) -> Unit,
    onTypeUnknown: () -> Unit,
    onBrandUnknown: () -> Unit,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
) {
    // The handler gets the same onBack as the visible back button below, so both routes end in one
    // callback.
    TopBarBackHandler(onBack)
    // imePadding sits before verticalScroll, so the scroll viewport shrinks above the keyboard and
    // the brand fields can be scrolled into view. The inner padding sits after the scroll, so the
    // margins scroll with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(localTikramColors.current.surface)
            .imePadding()
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GhostButton(stringResource(R.string.sh_control_back), onBack, Modifier.fillMaxWidth(), leadingIcon = IconName.back)

        TikramText(
            stringResource(R.string.eq_title),
            TikramType.headlineMedium,
        )
        BodyText(stringResource(R.string.eq_intro))
        // Shown only when selectedProblem is non-null and has a non-whitespace character; for
        // example "   " is skipped.
        state.selectedProblem?.takeIf(String::isNotBlank)?.let { problem ->
            BodyText(problem, muted = true)
        }

        // Urgent problems stay one tap away regardless of the tree stage.
        if (state.urgentProblems.isNotEmpty()) {
            TikramText(
                stringResource(R.string.eq_urgent_question),
                TikramType.titleMedium,
            )
            // The choice id serves both as the value passed to onSelectUrgentProblem and as the
            // glyph key for the tile art.
            state.urgentProblems.forEach { choice ->
                ChoiceTile(
                    title = choice.label,
                    onClick = { onSelectUrgentProblem(choice.id) },
                    icon = TileIcon.Glyph(choice.id),
                    urgent = true,
                )
            }
        }

        when (state.stage) {
            // The item stage is drawn by the problem submenu, not by this section.
            EquipmentPickerStage.ITEM -> Unit
            EquipmentPickerStage.TYPE -> if (state.types.isNotEmpty()) {
                TikramText(
                    stringResource(R.string.eq_type_question),
                    TikramType.titleMedium,
                )
                // keyFor is given both the type id and state.choicePath. A null key falls back to
                // the Help icon through the elvis below.
                state.types.forEach { choice ->
                    // Typed illustration when one exists; icon fallback otherwise.
                    val glyph = EquipmentTypeGlyphs.keyFor(
                        typeId = choice.id,
                        itemPath = state.choicePath,
                    )
                    ChoiceTile(
                        title = choice.label,
                        onClick = { onSelectType(choice.id) },
                        icon = glyph?.let(TileIcon::Glyph) ?: TileIcon.Help,
                    )
                }
                // "I don't know" is the last tile of the type step.
                ChoiceTile(
                    title = stringResource(R.string.eq_unknown),
                    onClick = onTypeUnknown,
                    icon = TileIcon.Help,
                )
            }

            // The label is found by matching selectedTypeId against state.types; if no id matches,
            // no context line is drawn.
            EquipmentPickerStage.BRAND -> {
                // Selected-category context above the brand question.
                state.types.firstOrNull { it.id == state.selectedTypeId }?.let { type ->
                    BodyText(type.label, muted = true)
                }
                TikramText(
                    stringResource(R.string.eq_brand_question),
                    TikramType.titleMedium,
                )
                // The query resets whenever the selected type changes; the search
                // field itself is shown only when the state asks for it.
                var brandQuery by rememberSaveable(state.selectedTypeId) {
                    mutableStateOf("")
                }
                // brandQuery is remembered whether or not the field is shown, so a query typed
                // earlier keeps filtering the list even after the field is hidden.
                if (state.brandSearchShown) {
                    // The keyboard's search action hides the keyboard.
                    val keyboardController = LocalSoftwareKeyboardController.current
                    // The search key only hides the keyboard. Filtering already follows every
                    // keystroke, because brandQuery is read during composition just below.
                    OutlinedTextField(
                        value = brandQuery,
                        onValueChange = { brandQuery = it },
                        label = { Text(stringResource(R.string.eq_brand_search_label)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = { keyboardController?.hide() },
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(BrandSearchTag),
                    )
                }
                // brandSearchResults is given the query, the current brands and the past brands.
                // Its result is the list drawn unless the selected-brand promotion below applies.
                val matches = brandSearchResults(
                    query = brandQuery,
                    shown = state.brands,
                    past = state.pastBrands,
                )
                // With no query, a selected brand is promoted to the top of the list.
                val selectedBrand = (state.brands + state.pastBrands)
                    .firstOrNull { it.id == state.selectedBrandId }
                // The selected brand is looked up in brands plus pastBrands. For example, with
                // matches A, B, C, B selected and a blank query, the tiles are B, A, C. With a
                // non-blank query, the selected brand shows only if matches contains it.
                val visibleBrands = if (selectedBrand != null && brandQuery.isBlank()) {
                    listOf(selectedBrand) + matches.filterNot { it.id == selectedBrand.id }
                } else {
                    matches
                }
                // Each brand tile shows a monogram of its label and is drawn open when its id
                // equals selectedBrandId.
                visibleBrands.forEach { brand ->
                    ChoiceTile(
                        title = brand.label,
                        onClick = { onSelectBrand(brand.id) },
                        icon = TileIcon.Monogram(brand.label),
                        open = brand.id == state.selectedBrandId,
                    )
                }
                // The no-match note needs a non-blank query. An empty list under a blank query,
                // such as when there are no brands at all, shows no note.
                if (visibleBrands.isEmpty() && brandQuery.isNotBlank()) {
                    BodyText(
                        text = stringResource(R.string.eq_brand_no_match),
                        muted = true,
                        // Narrated when the list empties mid-typing.
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
                // Typed brand, available right on the brand step. A non-blank
                // query is carried over into an empty typed brand.
                ChoiceTile(
                    title = stringResource(R.string.eq_another_brand),
                    onClick = {
                        onSelectOtherBrand()
                        if (brandQuery.isNotBlank() && state.otherBrand.isBlank()) {
                            // onSelectOtherBrand runs first. The trimmed query is then copied only
                            // into a blank otherBrand, so text already typed there is never
                            // overwritten.
                            onOtherBrandChanged(brandQuery.trim())
                        }
                    },
                    icon = TileIcon.Edit,
                    open = state.otherBrandSelected,
                )
                // This field is controlled by state.otherBrand. Each keystroke goes to
                // onOtherBrandChanged and appears only after the caller updates the state; it
                // grows to at most three lines.
                if (state.otherBrandSelected) {
                    OutlinedTextField(
                        value = state.otherBrand,
                        onValueChange = onOtherBrandChanged,
                        label = { Text(stringResource(R.string.eq_other_brand)) },
                        singleLine = false,
                        maxLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // "I don't know" is the last tile of the brand step.
                ChoiceTile(
                    title = stringResource(R.string.eq_unknown),
                    onClick = onBrandUnknown,
                    icon = TileIcon.Help,
                )
            }
        }
        // Adds 2dp on top of the column's 12dp spacing before the footer actions.
        Spacer(Modifier.height(2.dp))

        // Skip and continue actions close the section.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Skip is drawn as an ordinary tile with the Help icon on every stage, including ITEM.
            ChoiceTile(
                title = stringResource(R.string.eq_skip),
                onClick = onSkip,
                icon = TileIcon.Help,
            )
            // Continue shows on the brand step only, once a brand or a typed
            // brand is chosen.
            if (state.stage == EquipmentPickerStage.BRAND &&
                (state.otherBrandSelected || state.selectedBrandId != null)
            ) {
                // Enabled needs continueEnabled, and also a non-blank otherBrand when the typed
                // brand is chosen. For example, with otherBrandSelected true and otherBrand "  ",
                // the button is disabled even if continueEnabled is true.
                PrimaryButton(
                    text = stringResource(R.string.eq_continue),
                    onClick = onContinue,
                    enabled = state.continueEnabled &&
                        (!state.otherBrandSelected || state.otherBrand.isNotBlank()),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** A full-width choice tile: icon slot, title and chevron. */
@Composable
private fun ChoiceTile(
    title: String,
    onClick: () -> Unit,
    icon: TileIcon,
    urgent: Boolean = false,
    open: Boolean = false,
) {
    // open switches both the fill, from surfaceContainerLowest to primaryContainer, and the
    // border, from line to primary.
    val colors = localTikramColors.current
    // The same shape is used for the clip, background, border and icon slot, so all corners match.
    val shape = RoundedCornerShape(16.dp)
    // clip comes before clickable, so the press ripple stays inside the rounded corners. The min
    // height of 64dp lets long titles grow the tile instead of being cut off.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(shape)
            .background(
                color = if (open) colors.primaryContainer else colors.surfaceContainerLowest,
                shape = shape,
            )
            .border(
                width = 1.dp,
                color = if (open) colors.primary else colors.line,
                shape = shape,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // Setting the description to the title makes the whole tile, with its Button role,
                // read as one labelled control.
                contentDescription = title
            },
    ) {
        // The 4dp strip is drawn before the Row, so the content layers above it. The Row's start
        // padding is 10dp for urgent tiles and 12dp otherwise.
        if (urgent) {
            // Urgent tiles carry an ember edge on the start side.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(4.dp)
                    .background(colors.ember),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = if (urgent) 10.dp else 12.dp,
                    top = 10.dp,
                    end = 10.dp,
                    bottom = 10.dp,
                )
                .align(Alignment.CenterStart),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The visual slot — same shape for typed art and fallbacks.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .background(colors.primaryContainer, shape),
                contentAlignment = Alignment.Center,
            ) {
                // Exhaustive over TileIcon. Glyph art is filled with primaryContainer, the same
                // colour as the slot, and sized 28dp against 26dp for the Help and Edit icons. A
                // monogram trims the name before taking one character: "  acme" gives "A", while a
                // blank name leaves the slot empty.
                when (icon) {
                    is TileIcon.Glyph -> ProblemGlyphIcon(
                        key = icon.key,
                        accent = colors.primary,
                        stroke = 28.dp,
                        fill = colors.primaryContainer,
                    )
                    TileIcon.Help -> TikramIcon(IconName.help, colors.primary, 26.dp)
                    TileIcon.Edit -> TikramIcon(IconName.edit, colors.primary, 26.dp)
                    is TileIcon.Monogram -> TikramText(
                        // First letter of the brand name as a monogram.
                        text = icon.name.trim().take(1).uppercase(),
                        style = TikramType.headlineSmall,
                        color = colors.primary,
                    )
                }
            }
            // weight(1f) gives the title all remaining width, which keeps the chevron against the
            // end edge.
            TikramText(
                text = title,
                style = TikramType.headlineSmall,
                color = colors.onSurface,
                modifier = Modifier.weight(1f),
            )
            // The chevron uses the outline colour whether or not the tile is open.
            TikramIcon(IconName.chevronRight, colors.outline, 20.dp)
        }
    }
}
