/*
 * Compose building blocks for role screens: stroked vector glyphs drawn from path data on a
 * 24-unit grid, a bottom navigation bar that reports the tapped tab's index, and small themed
 * surfaces such as segmented tabs, a status strip, role pills, trade tiles, a page header and note
 * text. Every composable reads its palette from LocalTikramColors when it composes, so it follows
 * the active theme. Callers own selection state: the nav bar and SegmentTabs only compare the
 * selected index they are given with each position and pass taps back through onSelect. RoleNavBar
 * also reads the feedback dock registry and a gesture-inset override from composition locals to
 * decide its side padding and whether to add a dock slot.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import om.tikram.app.design.FeedbackDockKind
import om.tikram.app.design.FeedbackDockSlot
import om.tikram.app.design.LocalFeedbackDockGestureInsetsOverride
import om.tikram.app.design.LocalFeedbackDockRegistry
import om.tikram.app.design.Hairline
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TextSpec
import om.tikram.app.design.Tag
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramMark
import om.tikram.app.design.TikramShapes
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.bidiIsolate
import om.tikram.app.design.categoryColors
import om.tikram.app.design.emberText
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.ink3
import om.tikram.app.design.navLabel
import om.tikram.app.design.pill
import om.tikram.app.design.tradeIcon

/**
 * Shared role chrome: the Tikram glyph icons, the role-aware bottom nav bar,
 * and small design-kit primitives (`SegmentTabs`, `LiveStrip`, `RolePill`,
 * `TradeTile`, and the page-header/section-label/under-note primitives).
 */

// ---- Official Tikram glyphs ------------------------------------------------

// Parsed glyph paths are cached process-wide; `RoleGlyph` is a fixed set, so
// each path-data string is parsed at most once.
private val roleGlyphPaths = HashMap<RoleGlyph, Path>()

/**
 * Draws a glyph whose path data uses a 24×24 coordinate space, stroked with round caps and joins.
 * The glyph is flipped horizontally only when the layout is RTL and the glyph itself is flagged as
 * mirrored.
 */
@Composable
fun RoleIcon(glyph: RoleGlyph, color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    // Keyed on glyph, so the shared cache is consulted again only when a different glyph is passed
    // in. Recompositions with the same glyph reuse the remembered Path.
    val path = remember(glyph) {
        roleGlyphPaths.getOrPut(glyph) { PathParser().parsePathString(glyph.d).toPath() }
    }
    val mirrored = LocalLayoutDirection.current == LayoutDirection.Rtl && glyph.mirrored
    Canvas(modifier = modifier.size(size)) {
        // Pixels per path unit, taken from the canvas width. For example, 24dp at density 2 gives
        // a 48px canvas, so unit is 2.
        val unit = this.size.width / 24f
        withTransform({
            // The unit scale is declared first, so the mirror below works in path units. Its pivot
            // (12,12) is the centre of the 24-unit glyph, which flips the glyph in place rather
            // than off-canvas.
            scale(unit, unit, pivot = Offset.Zero)
            if (mirrored) scale(-1f, 1f, pivot = Offset(12f, 12f))
        }) {
            // The stroke width is given inside the transform, so the 2-unit stroke scales with the
            // icon. At a unit of 2 it draws 4px wide.
            drawPath(
                path = path,
                color = color,
                style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/**
 * `RoleNavBar`: the role-aware bottom navigation bar on `--card`. Each tab
 * stacks a pill **above** its label; the active destination is marked by the
 * pill. Tabs divide the bar equally. A non-enabled tab dims to `--ink3` and
 * stays untappable. With [dockFeedback] and an enabled feedback dock, a
 * feedback slot is appended to the row.
 */
@Composable
fun RoleNavBar(
    tabs: List<RoleTab>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    dockFeedback: Boolean = false,
) {
    val colors = LocalTikramColors.current
    val feedbackDock = LocalFeedbackDockRegistry.current
    // The dock counts only when the caller asks for it, a registry is provided and that registry
    // reports enabled. A missing registry therefore behaves like a disabled dock.
    val dockEnabled = dockFeedback && feedbackDock != null && feedbackDock.enabled
    // Without the dock the sides get a fixed 8dp. With the dock they are widened to clear the
    // gesture edges.
    val dockPadding = if (dockEnabled) {
        roleNavDockPadding()
    } else {
        PaddingValues(start = 8.dp, end = 8.dp)
    }
    // navigationBarsPadding comes after background, so the card colour also fills the system
    // navigation bar area behind the insets.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.card)
            .navigationBarsPadding(),
    ) {
        Hairline()
        // heightIn sits before the paddings, so the bottomNav minimum height includes the side and
        // 8dp top padding. selectableGroup lets accessibility services treat the tabs as one
        // group.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = TikramSizes.bottomNav)
                .padding(dockPadding)
                .padding(top = 8.dp)
                .selectableGroup()
                .testTag("role-nav-bar-row"),
        ) {
            // Each tab is selected only when its index equals selected. An index outside the list
            // highlights no tab, and disabled tabs are still laid out.
            tabs.forEachIndexed { index, tab ->
                NavTabItem(tab, selected = index == selected) { onSelect(index) }
            }
            if (dockEnabled) {
                // The slot has a fixed 48dp size and no weight. The weighted tabs split whatever
                // width is left after it.
                FeedbackDockSlot(
                    Modifier.size(48.dp),
                    FeedbackDockKind.HomeInline,
                )
            }
        }
    }
}

// Side padding that keeps the bar clear of the system gesture edges (or the
// dock's override insets), never less than 8dp.
@Composable
private fun roleNavDockPadding(): PaddingValues {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val override = LocalFeedbackDockGestureInsetsOverride.current

    // An override inset wins when present. Otherwise the system gesture inset, measured in pixels,
    // is converted to dp with the current density.
    val leftEdge = override?.calculateLeftPadding(layoutDirection)
        ?: with(density) { WindowInsets.systemGestures.getLeft(density, layoutDirection).toDp() }
    val rightEdge = override?.calculateRightPadding(layoutDirection)
        ?: with(density) { WindowInsets.systemGestures.getRight(density, layoutDirection).toDp() }
    // Gesture insets are physical left and right, while PaddingValues start and end follow layout
    // direction, so the sides swap in RTL. For example, in RTL a 24dp right inset becomes the
    // start padding.
    val startEdge = if (layoutDirection == LayoutDirection.Ltr) leftEdge else rightEdge
    val endEdge = if (layoutDirection == LayoutDirection.Ltr) rightEdge else leftEdge

    // Each side is floored at 8dp. A 0dp inset gives 8dp, and a 24dp inset stays 24dp.
    return PaddingValues(
        start = maxOf(8.dp, startEdge),
        top = 0.dp,
        end = maxOf(8.dp, endEdge),
        bottom = 0.dp,
    )
}

/**
 * One tab: a pill holding the icon and any badge, with the label below it. weight(1f) gives every
 * tab an equal share of the row.
 */
@Composable
private fun RowScope.NavTabItem(
    tab: RoleTab,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalTikramColors.current
    // The disabled check comes first, so a disabled tab uses ink3 even when selected. The pill
    // background below depends only on selected, so that tab still shows the primaryContainer
    // pill.
    val ink = when {
        !tab.enabled -> colors.ink3
        selected -> colors.onPrimaryContainer
        else -> colors.ink2
    }
    val base = Modifier
        .weight(1f)
        .heightIn(min = TikramSizes.touchMin)
    // Only enabled tabs get selectable, so a disabled tab has no click handler and just reports
    // disabled semantics. Both branches set the label as the content description.
    val interaction = if (tab.enabled) {
        base
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .semantics { contentDescription = tab.label }
    } else {
        base.semantics {
            disabled()
            contentDescription = tab.label
        }
    }
    Column(
        modifier = interaction,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The corner radius is half of the 30dp height, which gives the pill fully rounded ends.
        Box(
            modifier = Modifier
                .size(width = 56.dp, height = 30.dp)
                .background(
                    if (selected) colors.primaryContainer else Color.Transparent,
                    RoundedCornerShape(15.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Icon precedence: the RoleGlyph first, then the design-kit icon name, and the
            // TikramMark when the tab has neither.
            tab.glyph?.let { RoleIcon(glyph = it, color = ink, size = 22.dp) }
                ?: tab.icon?.let { TikramIcon(it, tint = ink, size = 22.dp) }
                ?: TikramMark(size = 26.dp, stroke = ink, eye = colors.honey)
            val badge = tab.badge
            // A positive badge count wins over the dot. For example, badge 0 or null with dot set
            // to true shows only the dot.
            when {
                // The 2dp card-coloured border separates the badge circle from the pill and icon
                // it overlaps.
                badge != null && badge > 0 -> Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = 2.dp)
                        .sizeIn(minWidth = 20.dp, minHeight = 20.dp)
                        .background(colors.ember, CircleShape)
                        .border(2.dp, colors.card, CircleShape)
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    TikramText(
                        text = "$badge",
                        style = TikramType.pill,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
                tab.dot -> Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 2.dp, end = 12.dp)
                        .size(8.dp)
                        .background(colors.ember, CircleShape),
                )
            }
        }
        // A null weight keeps navLabel's own weight for unselected tabs. Long labels are cut to
        // one line with an ellipsis so every tab keeps the same height.
        TikramText(
            text = tab.label,
            style = TikramType.navLabel,
            color = ink,
            fontWeight = if (selected) FontWeight.SemiBold else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * `SegmentTabs`. A muted `--chip` track holding equal-weight segment buttons;
 * the selected segment is `--card` with a 2dp shadow. Each segment owns its
 * selection semantics and may carry a count badge from [counts].
 */
@Composable
fun SegmentTabs(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    counts: List<Int> = emptyList(),
) {
    val colors = LocalTikramColors.current
    // Track for the segments: a chip-coloured full-radius row with 5dp inner padding and 4dp gaps
    // between segments.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(colors.chip, RoundedCornerShape(TikramShapes.full))
            .padding(5.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Segments are matched to selected and to counts by list position.
        labels.forEachIndexed { index, label ->
            val isSelected = index == selected
            val labelInk = if (isSelected) colors.ink else colors.ink2
            // Only the selected segment gets the shadow and card background. Each segment reports
            // its own selected state as a Tab and sends its index through onSelect.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 42.dp)
                    .clip(RoundedCornerShape(TikramShapes.full))
                    .then(
                        if (isSelected) {
                            Modifier
                                .shadow(2.dp, RoundedCornerShape(TikramShapes.full))
                                .background(colors.card)
                        } else {
                            Modifier
                        },
                    )
                    .selectable(
                        selected = isSelected,
                        role = Role.Tab,
                        onClick = { onSelect(index) },
                    ),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight with fill=false lets a long label shrink and ellipsize, so the count
                // badge keeps its space instead of being pushed out.
                TikramText(
                    text = label,
                    style = TikramType.titleMedium,
                    color = labelInk,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // counts may be shorter than labels, and getOrNull then shows no badge. A count of
                // 0 is still drawn, since there is no positive check here.
                counts.getOrNull(index)?.let { count ->
                    Box(
                        modifier = Modifier
                            .widthIn(min = 24.dp)
                            .heightIn(min = 24.dp)
                            .background(colors.primary, CircleShape)
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        TikramText(
                            text = "$count",
                            style = TikramType.pill,
                            color = colors.onPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * `LiveStrip`. A full-width `--primaryContainer` strip with a success dot and
 * up to three lines of `--onPrimaryContainer` text, plus an optional one-line
 * [trailing] note. When given an [onClick], the whole strip is the button.
 */
@Composable
fun LiveStrip(
    text: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = LocalTikramColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .background(colors.primaryContainer)
            .then(
                if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(colors.success, CircleShape),
        )
        // The weighted text takes the remaining width, which keeps the trailing note at the end of
        // the row.
        TikramText(
            text = text,
            style = TikramType.titleSmall,
            color = colors.onPrimaryContainer,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        trailing?.let {
            TikramText(
                text = it,
                style = TikramType.bodySmall,
                color = colors.onPrimaryContainer,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * `RolePill`. Identity/status, never a control: a token container and text
 * color per [RolePillKind]; a `full`-radius pill with `titleSmall` SemiBold.
 */
@Composable
fun RolePill(
    text: String,
    kind: RolePillKind,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTikramColors.current
    // The when is used as an expression, so it must cover every RolePillKind. A new kind will not
    // compile until it gets a colour pair here.
    val (container, ink) = when (kind) {
        RolePillKind.Owner -> colors.honeyContainer to colors.honeyText
        RolePillKind.Member -> colors.primaryContainer to colors.onPrimaryContainer
        RolePillKind.Staff -> colors.category.clean.container to
            colors.category.clean.text
        RolePillKind.Guest -> colors.chip to colors.ink
        RolePillKind.Dispatcher -> colors.category.cctv.container to
            colors.category.cctv.text
        RolePillKind.Technician -> colors.category.ac.container to
            colors.category.ac.text
        RolePillKind.OmaniPro -> colors.successContainer to colors.onSuccessContainer
        RolePillKind.Ops -> colors.chip to colors.ink2
        RolePillKind.Dev -> colors.emberContainer to colors.emberText
    }
    Box(
        modifier = modifier
            .heightIn(min = 32.dp)
            .background(container, RoundedCornerShape(TikramShapes.full))
            .padding(horizontal = 14.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        TikramText(
            text = text,
            style = TikramType.titleSmall,
            color = ink,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * `TradeTile`. A rounded (~30%-corner) square in the trade's saturated
 * `accent` — at 75% alpha when [soft] — with the trade's icon in white at half
 * the tile size.
 */
@Composable
fun TradeTile(
    category: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    soft: Boolean = false,
) {
    val colors = LocalTikramColors.current
    // The category string selects the trade palette whose accent fills the tile. tradeIcon picks
    // the icon for the same category.
    val trade = categoryColors(colors, category)
    // Corner radius and icon size scale with size. At the default 44dp the radius is 13.2dp and
    // the icon is 22dp.
    Box(
        modifier = modifier
            .size(size)
            .background(
                color = if (soft) trade.accent.copy(alpha = 0.75f) else trade.accent,
                shape = RoundedCornerShape(size * 0.3f),
            ),
        contentAlignment = Alignment.Center,
    ) {
        TikramIcon(
            name = tradeIcon(category),
            tint = Color.White,
            size = size * 0.5f,
        )
    }
}

// ---- Shared kit additions ----------------------------------------------------
// The page header, section label and under-note primitives.

/** Page title text style: `display` family, weight 700, 30/36. */
val PageTitle = TextSpec("display", 700, 30.sp, 36.sp, 0f)

/**
 * `PageHeader`. A screen masthead: a [PageTitle] title filling the row, at
 * least 64dp tall, with an optional trailing slot.
 */
@Composable
fun PageHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = LocalTikramColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weighted title fills the row and wraps when long, which pushes any trailing content
        // to the end edge.
        TikramText(
            text = title,
            style = PageTitle,
            color = colors.ink,
            modifier = Modifier.weight(1f),
        )
        trailing?.invoke()
    }
}

/**
 * `SectionLabel`. The small `--ink3` [Tag] used as a heading above a grouped
 * card.
 */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTikramColors.current
    // Passes its text through to Tag, fixing only the colour to ink3.
    Tag(
        text = text,
        modifier = modifier,
        color = colors.ink3,
    )
}

/**
 * Explicit LTR treatment for Latin/code fragments embedded in an Arabic row:
 * literal digits, emails, IBANs, stable references and other tokens stay
 * legible when the sentence grammar is RTL. Use this only around an isolated
 * fragment, not to left-align a whole Arabic paragraph.
 */
fun ltr(text: String): String = bidiIsolate(text)

/**
 * `UnderNote`. A centered `--ink2` help line below a screen's content.
 */
@Composable
fun UnderNote(
    text: String,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is needed for TextAlign.Center to centre the text across the screen rather than
    // within its own width.
    TikramText(
        text = text,
        style = TikramType.bodyMedium,
        color = LocalTikramColors.current.ink2,
        textAlign = TextAlign.Center,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
    )
}
