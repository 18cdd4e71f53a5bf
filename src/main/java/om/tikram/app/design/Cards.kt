package om.tikram.app.design

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import om.tikram.app.R

// Dashes of 6 px with 5 px gaps, for dashed rules and dashed card edges.
private val Dashes = PathEffect.dashPathEffect(floatArrayOf(6f, 5f))

/**
 * The card surface. Screens spell its options differently, so several names mean the same:
 * padding ([padding], [pad], [contentPadding], [innerPadding]; [horizontalPadding],
 * [verticalPadding] and [bottomPadding] set single sides), corner radius ([radius],
 * [cornerRadius], [shape]), the gap between children ([spacing], [gap]) and the fill
 * ([containerColor], [color], [background]). Without a fill, [tint] tints the card, [tonal] and
 * [muted] take the quieter container colours.
 *
 * The edge is [selected] or [borderColor], else ember with [emberBorder], else a hairline with
 * [showBorder] or [dashed]. [accent] draws a stripe down the start edge, [accentTop] across the
 * top; [glow] and [elevation] lift the card.
 */
@Composable
fun TikramCard(
    modifier: Modifier = Modifier,
    padding: Dp = TikramSpacing.cardPadding,
    radius: Dp = TikramShapes.medium,
    spacing: Dp = 0.dp,
    onClick: (() -> Unit)? = null,
    pad: Dp = padding,
    contentPadding: Dp = pad,
    innerPadding: Dp = contentPadding,
    horizontalPadding: Dp = innerPadding,
    verticalPadding: Dp = innerPadding,
    bottomPadding: Dp = verticalPadding,
    cornerRadius: Dp = radius,
    shape: Dp = cornerRadius,
    gap: Dp = spacing,
    containerColor: Color? = null,
    color: Color? = containerColor,
    background: Color? = color,
    tint: Color? = null,
    tonal: Boolean = false,
    muted: Boolean = false,
    borderColor: Color? = null,
    selected: Color? = borderColor,
    emberBorder: Boolean = false,
    showBorder: Boolean = false,
    dashed: Boolean = false,
    borderWidth: Dp = 1.dp,
    accent: Color? = null,
    accentTop: Color? = null,
    glow: Boolean = false,
    elevation: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalTikramColors.current
    val corners = RoundedCornerShape(shape)
    val fill = background ?: when {
        tint != null -> tint.copy(alpha = 0.12f).compositeOver(c.card)
        tonal -> c.cardLow
        muted -> c.chip
        else -> c.card
    }
    val edge = selected ?: when {
        emberBorder -> c.ember
        showBorder || dashed -> c.line2
        else -> null
    }
    val lift = if (glow) 12.dp else elevation
    Column(
        modifier
            .then(
                if (lift > 0.dp) {
                    val shade = if (glow) c.primary else c.scrim
                    Modifier.shadow(lift, corners, ambientColor = shade, spotColor = shade)
                } else {
                    Modifier
                },
            )
            .clip(corners)
            .background(fill)
            .drawBehind {
                val stripe = TikramSizes.modeEdge.toPx()
                if (accent != null) {
                    val x = if (layoutDirection == LayoutDirection.Rtl) size.width - stripe else 0f
                    drawRect(accent, Offset(x, 0f), Size(stripe, size.height))
                }
                if (accentTop != null) drawRect(accentTop, Offset.Zero, Size(size.width, stripe))
                if (edge != null && dashed) {
                    val w = borderWidth.toPx()
                    drawRoundRect(
                        edge,
                        Offset(w / 2, w / 2),
                        Size(size.width - w, size.height - w),
                        CornerRadius(shape.toPx()),
                        style = Stroke(w, pathEffect = Dashes),
                    )
                }
            }
            .then(if (edge != null && !dashed) Modifier.border(borderWidth, edge, corners) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = horizontalPadding, top = verticalPadding, end = horizontalPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(gap),
        content = content,
    )
}

/** A bottom sheet's surface: rounded top corners, an optional drag handle, then [content]. */
@Composable
fun Sheet(
    modifier: Modifier = Modifier,
    showHandle: Boolean = true,
    topCornerSize: Dp = TikramShapes.extraLarge,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalTikramColors.current
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = topCornerSize, topEnd = topCornerSize))
            .background(c.card)
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 20.dp),
    ) {
        if (showHandle) {
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 14.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .background(c.line2, RoundedCornerShape(TikramShapes.full)),
            )
        }
        content()
    }
}

/** A card's heading row: an optional icon tile, the title and a smaller [subtitle] ([sub]). */
@Composable
fun CardHeader(
    title: String,
    icon: IconName? = null,
    subtitle: String? = null,
    sub: String? = subtitle,
    iconTint: Color = LocalTikramColors.current.primary,
) {
    val c = LocalTikramColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Box(
                Modifier.size(32.dp).background(iconTint.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                TikramIcon(icon, iconTint, 18.dp)
            }
        }
        Column(Modifier.weight(1f)) {
            TikramText(title, TikramType.cardTitle, Modifier.semantics { heading() }, c.ink)
            if (sub != null) TikramText(sub, TikramType.bodySmall, color = c.ink2)
        }
    }
}

/** A section's heading. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    TikramText(text, TikramType.sectionTitle, modifier.semantics { heading() }, LocalTikramColors.current.ink)
}

/** A dashed divider across the full width. */
@Composable
fun DashedRule(modifier: Modifier = Modifier) {
    val line = LocalTikramColors.current.line2
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        drawLine(line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), size.height, pathEffect = Dashes)
    }
}

/** A solid 1 dp divider across the full width. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(LocalTikramColors.current.line))
}

/**
 * One of Karim's lines, led by the mark: [bold] sets it as a title, [muted] and [quiet] in the
 * secondary colour, and [done] swaps the mark for a check.
 */
@Composable
fun TikramLine(
    text: String,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    muted: Boolean = false,
    done: Boolean = false,
    quiet: Boolean = false,
) {
    val c = LocalTikramColors.current
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        if (done) TikramIcon(IconName.check, c.success, 22.dp) else TikramMark(size = 22.dp)
        TikramText(
            text,
            if (bold) TikramType.titleMedium else TikramType.bodyMedium,
            Modifier.weight(1f),
            if (muted || quiet) c.ink2 else c.ink,
        )
    }
}

/**
 * A label-and-value row. [emphasized] sets the value as a title, [divided] draws a rule above,
 * [isolateValue] keeps the value's own text direction, and [leading] / [trailing] slot in at the
 * ends. [contentDescription] replaces what the row reads out.
 */
@Composable
fun KvRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    divided: Boolean = false,
    isolateValue: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    contentDescription: String? = null,
) {
    val c = LocalTikramColors.current
    Column(
        modifier.then(
            if (contentDescription != null) {
                Modifier.semantics(mergeDescendants = true) { this.contentDescription = contentDescription }
            } else {
                Modifier
            },
        ),
    ) {
        if (divided) DashedRule(Modifier.padding(bottom = 8.dp))
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            TikramText(label, TikramType.bodyMedium, Modifier.weight(1f), if (emphasized) c.ink else c.ink2)
            TikramText(
                if (isolateValue) bidiIsolate(value) else value,
                if (emphasized) TikramType.titleMedium else TikramType.bodyMedium,
                color = c.ink,
                textAlign = TextAlign.End,
            )
            trailing?.invoke()
        }
    }
}

/** A small closing note under a screen's content. */
@Composable
fun FootNote(text: String, modifier: Modifier = Modifier, color: Color = LocalTikramColors.current.ink3) {
    TikramText(text, TikramType.bodySmall, modifier, color)
}

/** A quiet secondary line. */
@Composable
fun SubtleText(text: String, modifier: Modifier = Modifier) {
    TikramText(text, TikramType.bodySmall, modifier, LocalTikramColors.current.ink2)
}

/** A shimmering placeholder block sized by [modifier], shown while content loads. */
@Composable
fun Skeleton(modifier: Modifier = Modifier) {
    val shimmer by rememberInfiniteTransition(label = "skeleton").animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(TikramMotion.System.Shimmer.period / 2, easing = LinearEasing),
            RepeatMode.Reverse,
        ),
        label = "shimmer",
    )
    Box(modifier.alpha(shimmer).background(LocalTikramColors.current.chip, RoundedCornerShape(TikramShapes.extraSmall)))
}

/**
 * A whole-screen state in place of content: the kind's icon (a spinner while loading), the title
 * ([message] is another name for it), the [body], and the actions: [onAction] offers a retry
 * button, and [action] / [actions] name the slot for the screen's own buttons.
 */
@Composable
fun StateBlock(
    kind: StateKind = StateKind.Empty,
    message: String? = null,
    body: String? = null,
    modifier: Modifier = Modifier,
    title: String? = message,
    onAction: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = action,
) {
    val c = LocalTikramColors.current
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(64.dp).background(c.chip, CircleShape), contentAlignment = Alignment.Center) {
            when (kind) {
                StateKind.Loading -> CircularProgressIndicator(Modifier.size(28.dp), color = c.primary, strokeWidth = 3.dp)
                StateKind.Offline -> TikramIcon(IconName.network, c.ink2, 28.dp)
                StateKind.Error -> TikramIcon(IconName.warning, c.ember, 28.dp)
                StateKind.Empty -> TikramIcon(IconName.info, c.ink2, 28.dp)
            }
        }
        if (title != null) {
            TikramText(title, TikramType.titleLarge, color = c.ink, textAlign = TextAlign.Center)
        }
        if (body != null) {
            TikramText(body, TikramType.bodyMedium, color = c.ink2, textAlign = TextAlign.Center)
        }
        if (onAction != null) GhostButton(stringResource(R.string.mf_retry), onAction)
        actions?.invoke()
    }
}

/** An inline notice in the kind's tone, with an optional [action] under the text. */
@Composable
fun Banner(
    text: String,
    kind: BannerKind = BannerKind.Info,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    val (fill, ink, icon) = when (kind) {
        BannerKind.Info -> Triple(c.infoContainer, c.infoText, IconName.info)
        BannerKind.Error -> Triple(c.errorContainer, c.onErrorContainer, IconName.warning)
        BannerKind.Offline -> Triple(c.warnContainer, c.warn, IconName.network)
    }
    Column(
        modifier
            .fillMaxWidth()
            .background(fill, RoundedCornerShape(TikramShapes.small))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TikramIcon(icon, ink, 18.dp, Modifier.padding(top = 2.dp))
            TikramText(text, TikramType.bodyMedium, Modifier.weight(1f), ink)
        }
        action?.invoke()
    }
}

/** A thin full-width strip saying the app is offline. */
@Composable
fun OfflineStrip(text: String, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    Row(
        modifier
            .fillMaxWidth()
            .background(c.warnContainer)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TikramIcon(IconName.network, c.warn, 16.dp)
        TikramText(text, TikramType.labelMedium, color = c.warn)
    }
}

/**
 * A page band across the top of a screen, in the colour of its [kind] ([containerColor] for a
 * category band). With [topInset] it reaches under the status bar and keeps its content below it.
 */
@Composable
fun Band(
    modifier: Modifier = Modifier,
    kind: BandKind = BandKind.Hero,
    containerColor: Color? = null,
    topInset: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalTikramColors.current
    val fill = containerColor ?: when (kind) {
        BandKind.Hero, BandKind.Category -> c.band
        BandKind.Night -> c.bandDeep
        BandKind.Safety -> SafetyV7Colors.ember
        BandKind.Honey -> c.honey
    }
    Column(
        modifier
            .fillMaxWidth()
            .background(fill)
            .padding(top = if (topInset) statusBarInset() else 0.dp),
        content = content,
    )
}
