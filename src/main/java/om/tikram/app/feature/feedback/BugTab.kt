/*
 * Draws a draggable bug tab over its parent box and works out where the tab may sit: on a bottom
 * rail inside an inset-padded arena, or inside a dock anchor reported by the dock registry. BugTab
 * measures the arena's root bounds and moves the dock and avoid rectangles into arena-local
 * coordinates. It then calls placeBugTabInDock or placeBugTabInBottomRail to get a fixed position.
 * A drag changes only a shared horizontal value; on release that value is snapped again through
 * the same placer and reported through onPosition. avoidTabCollision runs the same kind of search
 * on both axes, and overlaps is the rectangle test all three placers share.
 */
package om.tikram.app.feature.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.pow
import kotlin.math.roundToInt

import om.tikram.app.R
import om.tikram.app.design.FeedbackDockKind
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalFeedbackDockEntryId
import om.tikram.app.design.LocalFeedbackDockRegistry
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramIcon

/**
 * A draggable bug tab overlaid on the arena. A tap calls [onTap], a long press
 * calls [onHide], and a drag moves the tab along the bottom rail or inside the
 * active dock.
 */
@Composable
fun BoxScope.BugTab(
    position: Offset?,
    onPosition: (Offset) -> Unit,
    onTap: () -> Unit,
    onHide: () -> Unit,
    payRoute: Boolean = false,
    avoidBoundsInRoot: Rect? = null,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTikramColors.current
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val dockRegistry = LocalFeedbackDockRegistry.current
    // The entry id comes from the composition local first, then the registry's default, then the
    // literal "unscoped".
    val dockEntryId = LocalFeedbackDockEntryId.current ?: dockRegistry?.defaultEntryId ?: "unscoped"
    // True only when a registry exists and knows this id. In that case the rail is never used, and
    // the tab stays hidden until the dock's bounds are known.
    val measuredDock = dockRegistry?.hasDock(dockEntryId) == true
    val activeDockAnchor = dockRegistry?.activeAnchor(dockEntryId)
    val label = stringResource(R.string.fb_tab)
    val hint = stringResource(R.string.fb_tab_hint)
    val shape = RoundedCornerShape(14.dp)
    // Starts null and is filled only after the arena's first layout, so the first composition has
    // no dock or avoid rectangle in arena coordinates.
    var fallbackBoundsInRoot by remember { mutableStateOf<Rect?>(null) }
    // Keep the arena out of the horizontal system-gesture zones and the
    // vertical safe-drawing insets.
    val fallbackArena = Modifier
        .matchParentSize()
        .windowInsetsPadding(WindowInsets.systemGestures.only(WindowInsetsSides.Horizontal))
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical))
        .onGloballyPositioned { fallbackBoundsInRoot = it.boundsInRoot() }

    BoxWithConstraints(modifier = modifier.then(fallbackArena)) {
        val wPx = with(density) { BugTabSpec.width.roundToPx() }
        val hPx = with(density) { BugTabSpec.height.roundToPx() }
        // These are the largest top-left offsets that keep the whole tab inside the arena. For
        // example, a 400px arena and a 48px tab give 352. They become 0 when the arena is smaller
        // than the tab.
        val maxX = (constraints.maxWidth - wPx).coerceAtLeast(0).toFloat()
        val maxY = (constraints.maxHeight - hPx).coerceAtLeast(0).toFloat()
        // Without a saved position start at the bottom end; the saved x is
        // measured from the leading edge and mirrored to physical x under RTL.
        val initial = if (position != null) {
            // The saved y is ignored, so the tab always starts on the floor. Under RTL a saved x
            // of 40 with maxX 352 becomes physical x 312.
            Offset(if (rtl) maxX - position.x else position.x, maxY)
        } else {
            Offset(if (rtl) 0f else maxX, maxY)
        }
        // Keyed on the arena size, so the drag value resets only when the arena resizes, not when
        // position changes.
        val dragX = remember(maxX, maxY) { mutableFloatStateOf(initial.x.coerceIn(0f, maxX)) }
        val floorY = maxY
        val arenaRect = fallbackBoundsInRoot
        // Converts the anchor from root coordinates to arena-local coordinates by subtracting the
        // arena's origin. It stays null while either rectangle is unknown.
        val dockRect = activeDockAnchor?.boundsInRoot?.let { anchor ->
            arenaRect?.let { origin ->
                Rect(
                    left = anchor.left - origin.left,
                    top = anchor.top - origin.top,
                    right = anchor.right - origin.left,
                    bottom = anchor.bottom - origin.top,
                )
            }
        }
        // Returning early from BoxWithConstraints draws no tab while a measured dock still lacks
        // usable bounds.
        if (measuredDock && activeDockAnchor?.boundsInRoot == null) return@BoxWithConstraints
        if (measuredDock && dockRect == null) return@BoxWithConstraints

        // Uses the same root-to-arena translation as the dock rectangle, so both can be compared
        // with tab offsets.
        val avoidBounds = avoidBoundsInRoot?.let { bounds ->
            arenaRect?.let { origin ->
                Rect(
                    left = bounds.left - origin.left,
                    top = bounds.top - origin.top,
                    right = bounds.right - origin.left,
                    bottom = bounds.bottom - origin.top,
                )
            }
        }
        val railGapPx = with(density) { BugTabSpec.railGap.toPx() }
        // Limits dragging to the anchor's horizontal span inside the arena. For example, an anchor
        // from 100 to 300 with a 48px tab and maxX 352 gives 100..252.
        val dragBounds = dockRect?.let { anchor ->
            val minX = anchor.left.coerceIn(0f, maxX)
            minX to (anchor.right - wPx).coerceIn(minX, maxX)
        }
        // The dock placer gets the drag value only when a position was saved; otherwise it gets
        // null so a Footer dock picks its default side. If this resolves to null, nothing is
        // drawn.
        val fixedPosition = when {
            dockRect != null && activeDockAnchor != null -> placeBugTabInDock(
                desiredX = if (position != null) dragX.floatValue else null,
                tabWidth = wPx.toFloat(),
                tabHeight = hPx.toFloat(),
                maxX = maxX,
                maxY = maxY,
                anchor = dockRect,
                kind = activeDockAnchor.kind,
                rtl = rtl,
            )

            // Reached only when no dock was measured, because the first branch needs a dock
            // rectangle.
            shouldShowFeedbackRailTab(hasMeasuredDock = measuredDock) -> placeBugTabInBottomRail(
                desiredX = dragX.floatValue,
                tabWidth = wPx.toFloat(),
                tabHeight = hPx.toFloat(),
                maxX = maxX,
                railY = floorY,
                avoid = avoidBounds,
                gap = railGapPx,
            )

            else -> null
        } ?: return@BoxWithConstraints
        // Lets the long-lived drag handler read the latest placement without restarting pointer
        // input each time the position changes.
        val currentFixedPosition by rememberUpdatedState(fixedPosition)
        Box(
            modifier = Modifier
                .align(AbsoluteAlignment.TopLeft)
                .absoluteOffset { IntOffset(fixedPosition.x.roundToInt(), fixedPosition.y.roundToInt()) }
                .size(BugTabSpec.width, BugTabSpec.height)
                .testTag("feedback-bug-tab")
                .systemGestureExclusion()
                .shadow(6.dp, shape, ambientColor = colors.scrim, spotColor = colors.scrim)
                .background(colors.card.copy(alpha = 0.86f), shape)
                .border(1.dp, colors.outlineVariant, shape)
                .semantics {
                    // TalkBack reads the label and the hint together as one description.
                    contentDescription = "$label. $hint"
                    this.role = Role.Button
                }
                .pointerInput(
                    rtl,
                    maxX,
                    floorY,
                    avoidBounds,
                    activeDockAnchor,
                    payRoute,
                ) {
                    // A HomeInline dock installs no drag detector. Otherwise the drag moves only
                    // on x; delta.y is ignored and the value is clamped to dragBounds, or to the
                    // full arena width.
                    if (activeDockAnchor?.kind != FeedbackDockKind.HomeInline) detectDragGestures(
                        onDragStart = { dragX.floatValue = currentFixedPosition.x },
                        onDrag = { change, delta ->
                            change.consume()
                            val lower = dragBounds?.first ?: 0f
                            val upper = dragBounds?.second ?: maxX
                            dragX.floatValue = (dragX.floatValue + delta.x).coerceIn(lower, upper)
                        },
                        onDragEnd = {
                            val safe = if (dockRect != null && activeDockAnchor != null) {
                                // On release the dragged x goes through the dock placer again, so
                                // the tab snaps to a spot that fits the anchor.
                                placeBugTabInDock(
                                    desiredX = dragX.floatValue,
                                    tabWidth = wPx.toFloat(),
                                    tabHeight = hPx.toFloat(),
                                    maxX = maxX,
                                    maxY = maxY,
                                    anchor = dockRect,
                                    kind = activeDockAnchor.kind,
                                    rtl = rtl,
                                )
                            } else {
                                // Without a dock the release snaps through the rail placer, which
                                // may push the tab to a side of the avoid rectangle.
                                placeBugTabInBottomRail(
                                    desiredX = dragX.floatValue,
                                    tabWidth = wPx.toFloat(),
                                    tabHeight = hPx.toFloat(),
                                    maxX = maxX,
                                    railY = floorY,
                                    avoid = avoidBounds,
                                    gap = railGapPx,
                                )
                            }
                            if (safe != null) {
                                // Stores the snapped x, then reports it mirrored back to
                                // leading-edge x under RTL, the inverse of the start mapping. When
                                // the placer returns null, nothing is stored or reported.
                                dragX.floatValue = safe.x
                                onPosition(Offset(if (rtl) maxX - safe.x else safe.x, safe.y))
                            }
                        },
                    )
                }
                .pointerInput(Unit) {
                    // Tap and long press use their own pointerInput, separate from the drag
                    // detector above.
                    detectTapGestures(onTap = { onTap() }, onLongPress = { onHide() })
                },
            contentAlignment = Alignment.Center,
        ) {
            // The bug icon is centred in the tab through the box's content alignment.
            TikramIcon(name = IconName.bug, tint = colors.primary, size = 22.dp)
        }
    }
}

/** The rail tab is shown only when no dock has been measured. */
fun shouldShowFeedbackRailTab(hasMeasuredDock: Boolean): Boolean = !hasMeasuredDock

/**
 * Keeps y on the rail and clamps x. If the tab then hits avoid, it tries four x values and keeps
 * the one nearest the clamped x, or returns null if all of them hit. For example, with maxX 352,
 * tab 48, avoid 150..250, gap 8 and desired 180, the candidates are 0, 352, 94 and 258, and 258
 * wins at distance 78.
 */
fun placeBugTabInBottomRail(
    desiredX: Float,
    tabWidth: Float,
    tabHeight: Float,
    maxX: Float,
    railY: Float,
    avoid: Rect?,
    gap: Float,
): Offset? {
    val initial = Offset(desiredX.coerceIn(0f, maxX), railY)
    if (avoid == null || !overlaps(initial, tabWidth, tabHeight, avoid)) return initial

    // Only the horizontal distance counts, because every candidate shares railY.
    val score = { candidate: Offset -> (candidate.x - initial.x).pow(2) }

    // Clamping can merge candidates, for example when avoid hugs an edge; distinct drops the
    // duplicates.
    val usableXValues = listOf(
        0f,
        maxX,
        avoid.left - tabWidth - gap,
        avoid.right + gap,
    ).map { it.coerceIn(0f, maxX) }.distinct()

    val bottomCandidates = usableXValues
        .map { x -> Offset(x, railY) }
        .filterNot { overlaps(it, tabWidth, tabHeight, avoid) }

    // Only the horizontal position changes; the tab stays on the rail.
    return bottomCandidates.minByOrNull(score)
}

/**
 * Places the bug inside the dock anchor. HomeInline always takes the anchor's
 * left edge; a footer dock honors a user drag only inside the anchor.
 */
fun placeBugTabInDock(
    desiredX: Float?,
    tabWidth: Float,
    tabHeight: Float,
    maxX: Float,
    maxY: Float,
    anchor: Rect,
    kind: FeedbackDockKind,
    rtl: Boolean,
): Offset? {
    // Rejects an anchor that is shorter than the tab, starts above the arena, or ends below the
    // arena's bottom edge at maxY + tabHeight.
    val dockHeight = anchor.bottom - anchor.top
    if (dockHeight < tabHeight || anchor.top < 0f ||
        anchor.bottom > maxY + tabHeight
    ) return null
    // Intersects the anchor with the arena's full width of maxX + tabWidth; the tab must fit in
    // what remains.
    val safeLeft = maxOf(0f, anchor.left)
    val safeRight = minOf(maxX + tabWidth, anchor.right)
    if (safeRight - safeLeft < tabWidth) return null
    val minX = safeLeft.coerceIn(0f, maxX)
    val maxAllowedX = (safeRight - tabWidth).coerceIn(minX, maxX)
    val x = when (kind) {
        // Inline home is not draggable, so it has no horizontal choice.
        FeedbackDockKind.HomeInline -> minX
        // A Footer dock clamps a given x into the fitted range. Without one it defaults to the
        // trailing side: maxAllowedX in LTR, minX in RTL.
        FeedbackDockKind.Footer -> if (desiredX != null) desiredX.coerceIn(minX, maxAllowedX) else {
            if (rtl) minX else maxAllowedX
        }
    }
    // A final containment check returns null if clamping against the arena pushed the tab outside
    // the anchor.
    return Offset(x, anchor.top).takeIf {
        val horizontalInside = it.x >= safeLeft && it.x + tabWidth <= safeRight
        val verticalInside = it.y >= anchor.top && it.y + tabHeight <= anchor.bottom
        horizontalInside && verticalInside
    }
}

/**
 * Moves a tab that overlaps [avoid] to the nearest free candidate position.
 * Pure geometry helper.
 */
fun avoidTabCollision(
    desired: Offset,
    tabWidth: Float,
    tabHeight: Float,
    maxX: Float,
    maxY: Float,
    avoid: Rect?,
    gap: Float,
): Offset {
    // Unlike the rail placer, this one clamps both axes and may move the tab vertically.
    val clamped = Offset(desired.x.coerceIn(0f, maxX), desired.y.coerceIn(0f, maxY))
    if (avoid == null || !overlaps(clamped, tabWidth, tabHeight, avoid)) return clamped

    fun candidate(x: Float, y: Float): Offset = Offset(
        x.coerceIn(0f, maxX),
        y.coerceIn(0f, maxY),
    )

    // The candidates are: directly above or below avoid, directly left or right of it, above or
    // below it at either arena edge, and the four arena corners. The one nearest by squared
    // Euclidean distance wins; if all overlap, the clamped position is returned.
    val candidates = listOf(
        candidate(clamped.x, avoid.top - tabHeight - gap),
        candidate(clamped.x, avoid.bottom + gap),
        candidate(avoid.left - tabWidth - gap, clamped.y),
        candidate(avoid.right + gap, clamped.y),
        candidate(0f, avoid.top - tabHeight - gap),
        candidate(maxX, avoid.top - tabHeight - gap),
        candidate(0f, avoid.bottom + gap),
        candidate(maxX, avoid.bottom + gap),
        candidate(0f, 0f),
        candidate(maxX, 0f),
        candidate(0f, maxY),
        candidate(maxX, maxY),
    ).distinct().filterNot { overlaps(it, tabWidth, tabHeight, avoid) }

    return candidates.minByOrNull { (it.x - clamped.x).pow(2) + (it.y - clamped.y).pow(2) }
        ?: clamped
}

/**
 * The inequalities are strict, so a tab whose edge only touches the rectangle, such as right edge
 * equal to rect.left, does not count as overlapping.
 */
private fun overlaps(position: Offset, width: Float, height: Float, rect: Rect): Boolean =
    position.x < rect.right &&
        position.x + width > rect.left &&
        position.y < rect.bottom &&
        position.y + height > rect.top
