/*
 * Builds the app's small rounded labels and tiles in Compose: chips, status pills, badges, tags
 * and category tiles, plus two lookups that map a category key or a price mode to a colour set.
 * Each composable reads the palette from LocalTikramColors, picks a background and foreground from
 * its style enum or flags, then lays out an optional icon beside a TikramText. CategoryTile uses
 * categoryColors for its accent and tradeIcon for its glyph. Nothing is remembered between
 * compositions, so colours are worked out again on every recomposition.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rounded-full chip. The selectable variant uses selectable() semantics (radio button).
 *  - Ai: card fill, soft hairline, primary-coloured icon and text
 *  - Ghost: transparent fill, outline hairline
 *  - Selected: primary-container fill, primary ring, check icon by default
 */
@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    style: ChipStyle = ChipStyle.Plain,
    // Selected chips carry a check by default.
    icon: IconName? = if (style == ChipStyle.Selected) IconName.check else null,
    /** Optional source tag shown after the label as "· source". */
    source: String? = null,
    onClick: (() -> Unit)? = null,
    selectable: Boolean = false,
    enabled: Boolean = true,
    /** Keeps the label to one ellipsised line, for chips laid out in a fixed-height row. */
    singleLine: Boolean = false,
) {
    // Each style resolves to three colours (fill, ring, text). Plain and Honey fall through to the
    // else branches of ring and fg, so they get a transparent ring and ink or honey text.
    val tc = LocalTikramColors.current
    val ai = style == ChipStyle.Ai
    val bg =
        when (style) {
            ChipStyle.Selected -> tc.primaryContainer
            ChipStyle.Plain -> tc.chip
            // Ai and Ghost share a branch, and ai is true only for Ai, so Ai gets the card fill
            // while Ghost stays transparent.
            ChipStyle.Ai, ChipStyle.Ghost -> if (ai) tc.card else Color.Transparent
            ChipStyle.Honey -> tc.honeyContainer
        }
    // The border is always drawn at 1.5dp, even when the ring is transparent. Every style
    // therefore keeps the same outer size, and switching between Plain and Selected does not shift
    // the layout.
    val ring =
        when (style) {
            ChipStyle.Selected -> tc.primary
            ChipStyle.Ghost -> tc.line2
            ChipStyle.Ai -> tc.lineSoft
            else -> Color.Transparent
        }
    // Ghost and Ai both use ink2 here, but Ai's label and icon override this with primary further
    // down, so fg only matters for Ai if a later use stops checking ai.
    val fg =
        when (style) {
            ChipStyle.Selected -> tc.onPrimaryContainer
            ChipStyle.Honey -> tc.honeyText
            ChipStyle.Ghost -> tc.ink2
            ChipStyle.Ai -> tc.ink2
            else -> tc.ink
        }
    // Ai chips are more compact: a 32dp minimum height and 10dp side padding, against 40dp and
    // 14dp for every other style.
    val tactileSized = Modifier.heightIn(min = if (ai) 32.dp else 40.dp)
    // The modifier order matters. The caller's modifier comes first, then clip runs before
    // background so the fill stays inside the rounded shape, and the border is drawn last so it
    // sits on top of the fill.
    val base =
        modifier
            .then(tactileSized)
            .clip(RoundedCornerShape(TikramShapes.full))
            .background(bg)
            .border(1.5.dp, ring, RoundedCornerShape(TikramShapes.full))
    // Interaction needs a non-null onClick; with onClick null the chip is inert even when
    // selectable is true. The selected state is read from style == Selected, so callers show
    // selection by passing the Selected style rather than a separate flag.
    val tappable =
        if (onClick == null) {
            base
        } else if (selectable) {
            // Selectable chips expose radio-button semantics.
            base.selectable(selected = style == ChipStyle.Selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
        } else {
            base.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        }
    // Padding is added after tappable, so the click or selection area and its ripple cover the
    // padded region as well as the content.
    Row(
        tappable.padding(horizontal = if (ai) 10.dp else 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ai chips tint the icon primary whatever fg is; other styles tint it with fg. A Selected
        // chip gets the check icon through the parameter default unless the caller passes an icon
        // or null.
        if (icon != null) TikramIcon(icon, if (ai) tc.primary else fg, 16.dp)
        // Without singleLine the label may wrap to three lines before ellipsising; with it, one
        // line.
        TikramText(
            text,
            if (ai) TikramType.chipAi else TikramType.chip,
            // weight(fill = false) keeps the source tag visible beside a long label.
            Modifier.weight(1f, fill = false),
            color = if (ai) tc.primary else fg,
            // AI and selected chips render semi-bold.
            fontWeight = if (ai || style == ChipStyle.Selected) FontWeight.SemiBold else null,
            maxLines = if (singleLine) 1 else 3,
            overflow = TextOverflow.Ellipsis,
        )
        // The source tag uses the chipAi type and ink2 for every style, including Selected, and is
        // limited to one line.
        if (source != null) {
            TikramText(
                "· $source",
                TikramType.chipAi,
                color = tc.ink2,
                maxLines = 1,
            )
        }
    }
}

/**
 * Lays chips out full-width with 8dp gaps both between chips and between wrapped lines.
 */
@Composable
fun ChipRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // FlowRow lets chips wrap onto further lines instead of overflowing.
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Status pill: rounded-full, tinted container background with the matching text colour
 * and an optional leading icon.
 */
@Composable
fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    kind: PillKind = PillKind.Teal,
    icon: IconName? = null,
    /** minimum height */
    height: Dp = 26.dp,
    /** wraps the text with bidiIsolate */
    num: Boolean = false,
    /** the larger label, for prices and slots */
    large: Boolean = false,
) {
    // Pill and BigPill repeat the same kind-to-colours table, so a new PillKind or colour change
    // must be made in both.
    val tc = LocalTikramColors.current
    val (bg, fg) =
        when (kind) {
            PillKind.Ok -> tc.successContainer to tc.onSuccessContainer
            PillKind.Teal -> tc.primaryContainer to tc.onPrimaryContainer
            PillKind.Honey -> tc.honeyContainer to tc.honeyText
            PillKind.Ember -> tc.emberContainer to tc.emberText

            PillKind.Info -> tc.infoContainer to tc.infoText

            // The four price-mode kinds read tc.mode directly, the same container and on pairs
            // that modeColors returns for PriceMode.
            PillKind.Fixed -> tc.mode.fixed.container to tc.mode.fixed.on

            PillKind.Quote -> tc.mode.quote.container to tc.mode.quote.on

            PillKind.Inspect -> tc.mode.inspect.container to tc.mode.inspect.on

            PillKind.Plan -> tc.mode.plan.container to tc.mode.plan.on

            PillKind.OnBand -> tc.bandOverlay to tc.onBand

            PillKind.Neutral -> tc.chip to tc.ink

            PillKind.Warn -> tc.warnContainer to tc.warn
        }
    // The background goes on before the padding, so the tinted shape covers the padded area;
    // heightIn comes first so `height` is a floor, not a fixed size.
    Row(
        modifier
            .heightIn(min = height)
            .background(bg, RoundedCornerShape(TikramShapes.full))
            .padding(horizontal = 10.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the same foreground colour as the text, at 14dp.
        if (icon != null) TikramIcon(icon, fg, 14.dp)
        // num routes the text through bidiIsolate, and large swaps to the labelLarge style; text
        // is always one line, with no overflow setting given.
        TikramText(
            if (num) bidiIsolate(text) else text,
            if (large) TikramType.labelLarge else TikramType.pill,
            color = fg,
            maxLines = 1,
        )
    }
}

/** BigPill — status pill at a taller footprint with an optional leading icon. */
@Composable
fun BigPill(
    text: String,
    modifier: Modifier = Modifier,
    kind: PillKind = PillKind.Teal,
    icon: IconName? = null,
) {
    // Same colour table as Pill; only the sizing and text style differ.
    val tc = LocalTikramColors.current
    val (bg, fg) =
        when (kind) {
            PillKind.Ok -> tc.successContainer to tc.onSuccessContainer
            PillKind.Teal -> tc.primaryContainer to tc.onPrimaryContainer
            PillKind.Honey -> tc.honeyContainer to tc.honeyText
            PillKind.Ember -> tc.emberContainer to tc.emberText

            PillKind.Info -> tc.infoContainer to tc.infoText

            PillKind.Fixed -> tc.mode.fixed.container to tc.mode.fixed.on
            PillKind.Quote -> tc.mode.quote.container to tc.mode.quote.on
            PillKind.Inspect -> tc.mode.inspect.container to tc.mode.inspect.on
            PillKind.Plan -> tc.mode.plan.container to tc.mode.plan.on

            PillKind.OnBand -> tc.bandOverlay to tc.onBand

            PillKind.Neutral -> tc.chip to tc.ink

            PillKind.Warn -> tc.warnContainer to tc.warn
        }
    // Taller footprint than Pill: a 36dp minimum, 14dp side padding, an 8dp gap and a 16dp icon.
    Row(
        modifier
            .heightIn(min = 36.dp)
            .background(bg, RoundedCornerShape(TikramShapes.full))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) TikramIcon(icon, fg, 16.dp)
        // titleSmall with up to two lines, then an ellipsis.
        TikramText(
            text,
            TikramType.titleSmall,
            // weight(fill = false) lets long values wrap to at most two lines.
            Modifier.weight(1f, fill = false),
            color = fg,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Small uppercase semi-bold label; Arabic text is shown unchanged. */
@Composable
fun Tag(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalTikramColors.current.ink3,
) {
    // Uppercase and letter-spacing apply only to non-Arabic text.
    TikramText(
        if (!isArabic(text)) text.uppercase() else text,
        TikramType.labelSmall,
        modifier = modifier,
        color = color,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = if (isArabic(text)) TextUnit.Unspecified else 0.6.sp,
    )
}

/** Badge — rounded-full pill: 28dp min height, 10dp horizontal / 2dp vertical padding,
 *  5dp icon-text gap, 14dp icon, single line. Star = honey fill with dark ink; onBand =
 *  translucent white with onBand ink; otherwise chip background with ink. */
@Composable
fun Badge(
    text: String,
    modifier: Modifier = Modifier,
    icon: IconName? = null,
    /** honey star fill */
    star: Boolean = false,
    onBand: Boolean = true,
) {
    // star outranks onBand. onBand defaults to true, so a badge with no flags is translucent
    // white, meant for banded surfaces; passing onBand = false gives the plain chip surface.
    val tc = LocalTikramColors.current
    val bg = if (star) tc.honey else if (onBand) Color.White.copy(alpha = 0.18f) else tc.chip
    // The star foreground is a fixed colour, not a theme token, so it does not change with the
    // palette while the honey fill does.
    val fg = if (star) Color(0xFF1B2423) else if (onBand) tc.onBand else tc.ink
    Row(
        modifier
            .heightIn(min = 28.dp)
            .background(bg, RoundedCornerShape(TikramShapes.full))
            .padding(horizontal = 10.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) TikramIcon(icon, fg, 14.dp)
        TikramText(
            text,
            TikramType.pill,
            color = fg,
            maxLines = 1,
        )
    }
}

/**
 * Matches the key exactly and case-sensitively, so "Pool" or " pool" falls to else. Both "other"
 * and any unknown key give the primary triad (primary, onPrimaryContainer, primaryContainer).
 * Arguments are always in accent, text, container order.
 */
fun TikramColors.categoryColors(key: String): CategoryColors =
    when (key) {
        "clean" -> CategoryColors(category.clean.accent, category.clean.text, category.clean.container)
        "plumb" -> CategoryColors(category.plumb.accent, category.plumb.text, category.plumb.container)
        "pool" -> CategoryColors(category.pool.accent, category.pool.text, category.pool.container)
        "wood" -> CategoryColors(category.wood.accent, category.wood.text, category.wood.container)
        "garden" -> CategoryColors(category.garden.accent, category.garden.text, category.garden.container)
        "elec" -> CategoryColors(category.elec.accent, category.elec.text, category.elec.container)
        "handy" -> CategoryColors(category.handy.accent, category.handy.text, category.handy.container)
        "pest" -> CategoryColors(category.pest.accent, category.pest.text, category.pest.container)
        "ac" -> CategoryColors(category.ac.accent, category.ac.text, category.ac.container)
        "appl" -> CategoryColors(category.appl.accent, category.appl.text, category.appl.container)
        "clay" -> CategoryColors(category.clay.accent, category.clay.text, category.clay.container)
        "movers" -> CategoryColors(category.movers.accent, category.movers.text, category.movers.container)
        "cctv" -> CategoryColors(category.cctv.accent, category.cctv.text, category.cctv.container)
        "water" -> CategoryColors(category.water.accent, category.water.text, category.water.container)
        "paint" -> CategoryColors(category.paint.accent, category.paint.text, category.paint.container)
        "other" -> CategoryColors(primary, onPrimaryContainer, primaryContainer)
        else -> CategoryColors(primary, onPrimaryContainer, primaryContainer)
    }

/**
 * The when has no else, so it must cover every PriceMode case; a new mode will not compile until a
 * branch is added. `this.mode` is needed because the parameter `mode` shadows the palette
 * property.
 */
fun TikramColors.modeColors(mode: PriceMode): ModeColors =
    when (mode) {
        // ModeColors takes accent, container, on, text in that order, which differs from
        // CategoryColors' order.
        PriceMode.Fixed -> ModeColors(this.mode.fixed.accent, this.mode.fixed.container, this.mode.fixed.on, this.mode.fixed.text)
        PriceMode.Quote -> ModeColors(this.mode.quote.accent, this.mode.quote.container, this.mode.quote.on, this.mode.quote.text)
        PriceMode.Inspect -> ModeColors(this.mode.inspect.accent, this.mode.inspect.container, this.mode.inspect.on, this.mode.inspect.text)
        PriceMode.Plan -> ModeColors(this.mode.plan.accent, this.mode.plan.container, this.mode.plan.on, this.mode.plan.text)
    }

/**
 * CategoryTile — category icon tile with a caption below. The "More" tile uses the neutral
 * chip surface; other tiles use the category accent. `adaptiveLabel` overrides the caption
 * style and `minimumTouchHeight` sets a minimum height for the whole tile.
 */
@Composable
fun CategoryTile(
    label: String,
    category: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    more: Boolean = false,
    adaptiveLabel: TextSpec? = null,
    minimumTouchHeight: Dp? = null,
) {
    // For a "More" tile the category key is ignored for the colour, and later for the icon as
    // well.
    val tc = LocalTikramColors.current
    // "More" tile uses the chip surface.
    val accent = if (more) tc.chip else tc.categoryColors(category).accent
    // When minimumTouchHeight is set, it is passed as the first argument to heightIn, which is the
    // minimum; null leaves the caller's modifier as is.
    val tileModifier = minimumTouchHeight?.let(modifier::heightIn) ?: modifier
    // The clip comes before clickable, so the ripple stays inside the medium rounded shape. The
    // label is set as the whole tile's content description, so the tile is announced by its
    // caption.
    Column(
        tileModifier
            .clip(RoundedCornerShape(TikramShapes.medium))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The shadow is applied before the background, so it renders beneath the filled catTile
        // shape at 30% of the accent's alpha.
        Box(
            Modifier
                .size(TikramSizes.catTile)
                .then(
                    // Accent-tinted shadow on the filled tile only; the "More" tile stays flat.
                    if (more) {
                        // The "More" tile adds no shadow.
                        Modifier
                    } else {
                        Modifier.shadow(
                            8.dp,
                            RoundedCornerShape(TikramShapes.catTile),
                            ambientColor = accent.copy(alpha = 0.30f),
                            spotColor = accent.copy(alpha = 0.30f),
                        )
                    },
                ).background(accent, RoundedCornerShape(TikramShapes.catTile)),
            contentAlignment = Alignment.Center,
        ) {
            // Non-More tiles take their glyph from tradeIcon with the same category key that chose
            // the accent.
            val tileIcon = if (more) IconName.grid else tradeIcon(category)
            // The "More" tile sits on the chip surface, so its glyph uses ink2.
            val glyphTint = if (more) tc.ink2 else Color.White
            TikramIcon(tileIcon, glyphTint, 26.dp)
        }
        // With large fonts the caption fills the tile's width and may wrap without a line limit.
        // Otherwise it is limited to two lines at its natural width, with no overflow style given.
        val adaptiveAccessibility = isLargeFont()
        TikramText(
            label,
            adaptiveLabel ?: TikramType.catLabel,
            modifier = if (adaptiveAccessibility) Modifier.fillMaxWidth() else Modifier,
            color = tc.ink,
            textAlign = TextAlign.Center,
            maxLines = if (adaptiveAccessibility) Int.MAX_VALUE else 2,
        )
    }
}
