package om.tikram.app.feature.launch

import android.app.Activity
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.core.view.WindowCompat
import kotlin.math.hypot
import kotlin.math.max
import om.tikram.app.R
import om.tikram.app.design.DrawnPath
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.MarkGeometry
import om.tikram.app.design.MarkProgress
import om.tikram.app.design.TikramGradient
import om.tikram.app.design.TikramMotion
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.bandEye
import om.tikram.app.design.bandStroke
import om.tikram.app.design.brush
import om.tikram.app.design.drawMark
import om.tikram.app.design.gradients
import om.tikram.app.design.guideAlpha
import om.tikram.app.design.splashGround
import om.tikram.app.design.wordmarkArabic
import om.tikram.app.design.wordmarkArabicCompact
import om.tikram.app.design.wordmarkArabicMinimal
import om.tikram.app.design.wordmarkLatin
import om.tikram.app.design.wordmarkLatinCompact
import om.tikram.app.design.wordmarkLatinMinimal
import om.tikram.app.design.wordmarkSecondaryArabic
import om.tikram.app.design.wordmarkSecondaryLatin

/**
 * SH-00 Landmark Splash.
 *
 * On device it runs the live sequence: the ground rises, rings drift, the mark is drawn
 * into place, then today's landmark is traced on. `ready()` is polled every frame; once it
 * returns `true` the splash exits at 2.4 s at the earliest, or 200 ms after the gate
 * resolved. If the gate never resolves, the splash exits after 8 s anyway. Reduced motion
 * shows the complete state instantly.
 *
 * Pass `frameAtMs` to pin a deterministic frame for previews/tests. [onExit] is called
 * once when the sequence resolves; the composable does not navigate.
 */
@Composable
fun LandmarkSplash(
    /** Today's day-of-week landmark. Defaults to the live day (0 = Sunday … 6 = Saturday). */
    day: Int = Landmarks.todayIndex(),
    /**
     * The host's readiness gate. Polled each frame; once it returns `true` the sequence
     * resolves and calls [onExit]. While it stays `false` the loading fill holds at 92 %.
     */
    ready: () -> Boolean = { true },
    /** Fires once the sequence has resolved. */
    onExit: () -> Unit = {},
    /**
     * `null` = run the live sequence. A non-null frame time (ms) renders that exact frame
     * deterministically — the test/preview seam.
     */
    frameAtMs: Long? = null,
    modifier: Modifier = Modifier,
) {
    val colours = LocalTikramColors.current
    val context = LocalContext.current
    val view = LocalView.current
    val inspecting = LocalInspectionMode.current
    val layoutDirection = LocalLayoutDirection.current
    val isRtl = layoutDirection == LayoutDirection.Rtl
    val fontScale = LocalDensity.current.fontScale
    val landmark = Landmarks.forDay(day)

    // Light status-bar appearance off (light icons) while the splash is shown.
    if (!inspecting) {
        DisposableEffect(view) {
            // The window is found only when the view's context is itself an Activity; otherwise
            // nothing is changed. The dispose block is empty, so the status-bar appearance is not
            // restored on leaving.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                WindowCompat.getInsetsController(window, view)
                    .isAppearanceLightStatusBars = false
            }
            onDispose { }
        }
    }

    // Animator duration scale 0 means reduced motion; inspection mode never counts as reduced.
    val reducedMotion = remember(context, inspecting) {
        if (inspecting) {
            false
        } else {
            // Falls back to 1f when the setting is absent, which counts as full motion.
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }
    }
    // A pinned frame or inspection mode disables the frame loop and all gate handling.
    val live = frameAtMs == null && !inspecting

    val clock = remember { SplashClock() }

    // Latest ready/onExit, read without restarting the frame loop.
    val latestReady by rememberUpdatedState(ready)
    val latestExit by rememberUpdatedState(onExit)

    // One frame loop drives the live sequence and records the gate times on [clock].
    if (live) {
        LaunchedEffect(Unit) {
            // Elapsed time is measured from the first frame the loop sees, not from composition.
            val start = withFrameMillis { it }
            var exited = false
            while (true) {
                val elapsed = withFrameMillis { it } - start
                clock.elapsed = elapsed
                // readyAt records only the first frame on which the gate reports true. The gate is
                // not consulted again after that.
                if (clock.readyAt == null && latestReady()) {
                    clock.readyAt = elapsed
                }
                if (clock.exitAt == null) {
                    val resolvedAt = clock.readyAt
                    // The exit time is fixed on the first frame it can be known and is never
                    // recomputed. Ready at 300 ms gives max(2400, 500) = 2400. Ready at 3000 ms
                    // gives 3200. With no gate, it is the first frame at or past 8000.
                    clock.exitAt = when {
                        // Gate resolved: exit no earlier than 2.4 s, and a beat after the gate.
                        resolvedAt != null -> max(
                            SplashTimeline.MIN_ON_SCREEN,
                            resolvedAt + SplashResolveHoldMs,
                        )
                        // Gate never resolved: stop waiting after 8 s.
                        elapsed >= SplashTimeline.MAX_ON_SCREEN -> elapsed
                        // Still waiting for the gate.
                        else -> null
                    }
                }
                val exitAt = clock.exitAt
                // Because exitAt never changes once set, this flag alone keeps onExit to a single
                // call, even though later frames still satisfy the time test.
                if (exitAt != null && elapsed >= exitAt && !exited) {
                    exited = true
                    latestExit()
                }
                // Frames keep running 1 s past the end of the 220 ms exit fade. After the break,
                // elapsed is no longer updated, so raw time and the ring drift freeze at that
                // frame.
                if (exitAt != null &&
                    elapsed >= exitAt + SplashExitFadeMs + 1_000L
                ) break
            }
        }
    }

    // The raw clock: a pinned frame, the settled 2.4 s frame when not live, or the live
    // elapsed time.
    val time = when {
        // The clocks are lambdas so they are read inside the draw and layer blocks below rather
        // than during composition. Each is remembered so its identity stays stable.
        frameAtMs != null -> remember(frameAtMs) { { frameAtMs } }
        !live -> remember { { 2_400L } }
        else -> remember { { clock.elapsed } }
    }
    // The sequence clock: pinned to the settled 2.4 s frame under reduced motion,
    // otherwise the raw clock capped at 2.4 s.
    val seqTime = when {
        // Reduced motion pins only the sequence clock. The loading fill and the exit shrink still
        // follow the raw clock, so on a live run they keep tracking the gate.
        reducedMotion -> remember { { 2_400L } }
        else -> remember(time) { { minOf(time(), 2_400L) } }
    }
    // Only the live sequence has gate times; fixed frames pass null.
    val liveClock = if (live) clock else null
    // Static mode stops the ring drift: the ring phase stays at 0.
    val staticMode = !live || reducedMotion

    // Step the wordmark size down as the font scale grows; RTL leads with the Arabic wordmark.
    val dateStep = when {
        fontScale >= 2.0f -> 2
        fontScale >= 1.3f -> 1
        else -> 0
    }
    val primaryWord = if (isRtl) {
        when (dateStep) {
            0 -> TikramType.wordmarkArabic
            1 -> TikramType.wordmarkArabicCompact
            else -> TikramType.wordmarkArabicMinimal
        }
    } else {
        when (dateStep) {
            0 -> TikramType.wordmarkLatin
            1 -> TikramType.wordmarkLatinCompact
            else -> TikramType.wordmarkLatinMinimal
        }
    }
    val secondaryWord = if (isRtl) TikramType.wordmarkSecondaryLatin else TikramType.wordmarkSecondaryArabic

    val primary = stringResource(if (isRtl) R.string.sh_00_wordmark_ar else R.string.sh_00_wordmark_en)
    val secondary = stringResource(if (isRtl) R.string.sh_00_wordmark_en else R.string.sh_00_wordmark_ar)
    val tagline = stringResource(R.string.ob01_tag)
    // landmark.index must be in 0..6; this table is ordered Sunday to Saturday.
    val landmarkName = stringResource(LandmarkNames[landmark.index])
    val description = stringResource(R.string.sh_00_launch_description) + ". " +
        stringResource(R.string.sh_00_landmark_today, landmarkName)

    // Built once and kept out of the draw scope.
    val bowlPath = remember { DrawnPath(MarkGeometry.bowl()) }
    val dotPath = remember { MarkGeometry.eye() }
    // Rebuilt only when the landmark changes.
    val landmarkPath = remember(landmark) { DrawnPath(landmark.path()) }

    val honey = colours.bandEye
    val stroke = colours.bandStroke
    val onBand = colours.onBand
    val heroGradient = colours.gradients.hero
    val honeyStops = colours.gradients.honey.stops

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(colours.splashGround)
            .semantics(mergeDescendants = true) { contentDescription = description },
    ) {
        // Content sits between the status-bar and navigation-bar insets.
        val statusInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val gestureInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val usable = maxHeight - statusInset - gestureInset

        // Below 640 dp of usable height (or at large font scales) the layout goes compact;
        // short screens at large fonts drop the tagline.
        val compact = usable < 640.dp || fontScale >= 1.3f
        // Compact needs only one of the two conditions, but hiding the tagline needs both a short
        // screen and a font scale of at least 1.5.
        val hideTagline = usable < 640.dp && fontScale >= 1.5f

        // Geometry is rebuilt only when one of these keys changes, not on every frame.
        val geom = remember(
            maxWidth, usable, statusInset, gestureInset, compact,
            primaryWord, secondaryWord, hideTagline, fontScale,
        ) {
            SplashGeometry(
                width = maxWidth,
                height = usable,
                statusTop = statusInset,
                navBottom = gestureInset,
                compact = compact,
                primaryLine = (primaryWord.lineHeight.value * fontScale).dp,
                secondaryLine = (secondaryWord.lineHeight.value * fontScale).dp,
                taglineLine = if (hideTagline) {
                    null
                } else {
                    (TikramType.bodyLarge.lineHeight.value * fontScale).dp
                },
            )
        }

        // Layer 1 — ground (gradient hero + the ring drift). Sequence time gates the
        // rise; raw time drives the cosmetic ring loop.
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind { drawGround(seqTime(), time(), staticMode, heroGradient, onBand) },
        )

        // Layer 2 — glow, halos, mark, landmark and loading track.
        Canvas(
            Modifier
                .fillMaxSize()
                .padding(top = statusInset, bottom = gestureInset),
        ) {
            drawStage(
                seq = seqTime(),
                raw = time(),
                clock = liveClock,
                geom = geom,
                isRtl = isRtl,
                bowl = bowlPath,
                eye = dotPath,
                landmark = landmarkPath,
                stroke = stroke,
                honey = honey,
                onBand = onBand,
                honeyStops = honeyStops,
            )
        }

        // Layer 3 — wordmarks + tagline, below the mark box.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = statusInset + geom.wordTop)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Primary wordmark, rising 14 dp.
            TikramText(
                text = primary,
                spec = primaryWord,
                color = onBand,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(SplashPrimaryTag)
                    .graphicsLayer { rise(SplashTimeline.wordPrimary.at(seqTime()), 14.dp) },
            )
            // Secondary wordmark, 2 dp below, rising 10 dp.
            TikramText(
                text = secondary,
                spec = secondaryWord,
                color = onBand,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .testTag(SplashSecondaryTag)
                    .graphicsLayer { rise(SplashTimeline.wordSecondary.at(seqTime()), 10.dp) },
            )
            // Tagline, 12 dp below, rising 8 dp. Dropped in the short-screen fallback.
            if (!hideTagline) {
                TikramText(
                    text = tagline,
                    spec = TikramType.bodyLarge,
                    color = colours.onBandMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .testTag(SplashTaglineTag)
                        .graphicsLayer { rise(SplashTimeline.taglineRise.at(seqTime()), 8.dp) },
                )
            }
        }

        // Layer 4 — mock home indicator.
        HomeIndicatorMock(visible = true)
    }
}

/** Fades in and slides up from [distance] below as [progress] goes 0 → 1. */
private fun GraphicsLayerScope.rise(progress: Float, distance: Dp) {
    alpha = progress
    // For example, progress 0.5 over 14 dp gives alpha 0.5 and a 7 dp offset.
    translationY = distance.toPx() * (1f - progress)
}

/** Layer 1 — the ground, then the subtle drifting rings on it. */
private fun DrawScope.drawGround(
    seq: Long,
    raw: Long,
    staticMode: Boolean,
    hero: TikramGradient,
    onBand: Color,
) {
    val groundAlpha = SplashTimeline.ground.at(seq)
    if (groundAlpha > 0f) {
        drawRect(
            brush = hero.brush(size),
            alpha = groundAlpha,
        )
    }

    // Rings centred above the top edge, drifting outward one step every 6 s.
    val outRadius = hypot(size.width, size.height * 1.4f)
    val period = 24.dp.toPx()
    // The phase sweeps one ring spacing every 6 s. At 3000 ms it is half of 24 dp, or 12 dp, so
    // every ring sits 12 dp further out.
    val phase = if (staticMode) 0f else ((raw % 6_000L).toFloat() / 6_000f) * period
    val ring = onBand.copy(alpha = 0.06f)
    val ringStroke = Stroke(width = 2.dp.toPx())
    var r = phase
    while (r < outRadius) {
        // At phase 0 the first ring has radius 0 and is skipped.
        if (r > 0f) {
            drawCircle(
                color = ring,
                radius = r,
                center = Offset(size.width / 2f, -size.height * 0.4f),
                style = ringStroke,
            )
        }
        r += period
    }
}

/** Layer 2 — honey bloom, landing halos, mark construction, landmark draw-on, track. */
private fun DrawScope.drawStage(
    seq: Long,
    raw: Long,
    clock: SplashClock?,
    geom: SplashGeometry,
    isRtl: Boolean,
    bowl: DrawnPath,
    eye: Path,
    landmark: DrawnPath,
    stroke: Color,
    honey: Color,
    onBand: Color,
    honeyStops: List<Pair<Float, Color>>,
) {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val restBox = geom.markBox.toPx()
    val restCy = geom.markCentreY.toPx()

    // Honey glow behind the mark's resting place.
    val glow = SplashTimeline.glow.at(seq)
    if (glow > 0f) {
        val reach = restBox * 1.35f
        val glowCentre = Offset(cx, restCy)
        // The glow fades fully to transparent at 70 % of its radius, so the circle's edge is never
        // visible.
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0f to honey.copy(alpha = 0.26f * glow),
                    0.35f to honey.copy(alpha = 0.08f * glow),
                    0.7f to honey.copy(alpha = 0f),
                ),
                center = glowCentre,
                radius = reach,
            ),
            radius = reach,
            center = glowCentre,
        )
    }

    // Two honey halos expand and fade around the rest centre.
    val haloRef = restBox * 0.29166666f
    for (row in arrayOf(SplashTimeline.halo1, SplashTimeline.halo2)) {
        val progress = row.at(seq)
        // Halos are drawn only while mid-flight, so none remain at rest or before they start.
        if (progress > 0f && progress < 1f) {
            // Radius grows from 0.3 to 1.9 times the reference as alpha falls from 0.9 to 0.
            val radius = lerp(0.3f, 1.9f, progress) * haloRef
            drawCircle(
                color = honey,
                radius = radius,
                center = Offset(cx, restCy),
                alpha = (1f - progress) * 0.9f,
                style = Stroke(width = 2.dp.toPx()),
            )
        }
    }

    // The mark travels from the system-icon box to its rest box, shrinking 8 % as the
    // exit runs. It is drawn into a square inset from the canvas edges.
    val travel = SplashTimeline.travel.at(seq)       // 0 at system icon, 1 at rest
    val exitProgress = exitProgress(raw, clock)
    // At full exit progress the mark is 92 % of its box size.
    val markBoxPx = lerp(SplashGeometry.SYSTEM_ICON_BOX.toPx(), restBox, travel) *
        (1f - 0.08f * exitProgress)
    val markCy = lerp(geom.iconCentreY.toPx(), restCy, travel)
    val markCx = cx
    val insetLeft = markCx - markBoxPx / 2f
    val insetTop = markCy - markBoxPx / 2f
    val insetRight = w - markCx - markBoxPx / 2f
    val insetBottom = h - markCy - markBoxPx / 2f

    // The inset shrinks the drawing area to a markBoxPx square centred on (markCx, markCy), so
    // drawMark draws at that size. The finally block applies the negated inset so later layers get
    // the full canvas back, even if drawing throws.
    drawContext.transform.inset(insetLeft, insetTop, insetRight, insetBottom)
    try {
        // Before the bowl begins, the finished mark is shown. From bowl start it is rebuilt stroke
        // by stroke using the timeline progress values.
        if (seq < SplashTimeline.bowl.start) {
            // Before the bowl starts: the complete mark, easing from full alpha to the
            // guide alpha as it settles.
            val markAlpha = lerp(1f, TikramMotion.Launch.guideAlpha, SplashTimeline.settle.at(seq))
            drawMark(
                bowl = bowl,
                nuqta = eye,
                progress = MarkProgress.Complete,
                stroke = stroke.copy(alpha = markAlpha),
                eye = honey.copy(alpha = markAlpha),
                guide = false,
            )
        } else {
            drawMark(
                bowl = bowl,
                nuqta = eye,
                progress = MarkProgress(
                    bowl = SplashTimeline.bowl.at(seq),
                    eyeRight = SplashTimeline.nuqtaRight.at(seq),
                    eyeLeft = SplashTimeline.nuqtaLeft.at(seq),
                    eyeRightAlpha = SplashTimeline.nuqtaRightAlpha.at(seq),
                    eyeLeftAlpha = SplashTimeline.nuqtaLeftAlpha.at(seq),
                ),
                stroke = stroke,
                eye = honey,
                guide = true,
            )
        }
    } finally {
        drawContext.transform.inset(-insetLeft, -insetTop, -insetRight, -insetBottom)
    }

    // The day-shape draws on, then is erased from its start; it fades out over the last
    // 15 % of the erase.
    val landDraw = SplashTimeline.landmarkDraw.at(seq)
    val landErase = SplashTimeline.landmarkErase.at(seq)
    // Drawn only once the draw-on has started and until the erase completes.
    if (landDraw > 0f && landErase < 1f) {
        val stripW = geom.stripWidth.toPx()
        val k = stripW / 320f
        // The fade is linear over the last 15 % of the erase: at 0.925 it is 0.5, and at 1.0 it is
        // 0.
        val fadeout = if (landErase > 0.85f) (1f - landErase) / 0.15f else 1f
        // The stroke is scaled by k along with the path, so dividing by k keeps it 2.2 dp on
        // screen. For example, with a 640 px strip, k = 2 and the source width is half the pixel
        // width of 2.2 dp.
        val penWidth = 2.2f.dp.toPx() / k
        val drawStroke = Stroke(
            width = penWidth,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val left = cx - stripW / 2f
        val top = geom.stripTop.toPx()
        // The path lives in a 320-unit-wide source frame: translate to the strip, then
        // scale by k, restoring the canvas and context size afterwards.
        val savedSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.apply {
                translate(left = left, top = top)
                scale(scaleX = k, scaleY = k, pivot = Offset.Zero)
            }
            // The visible piece runs from the erase length to the draw length. As erase advances,
            // the start of the shape disappears first.
            val path = landmark.segment(landmark.length * landErase, landmark.length * landDraw)
            drawPath(path, color = honey, alpha = fadeout * 0.95f, style = drawStroke)
        } finally {
            drawContext.canvas.restore()
            // Restoring the canvas resets only its matrix, so the context size saved beforehand is
            // put back separately.
            drawContext.size = savedSize
        }
    }

    // Loading track and fill.
    val trackAlpha = SplashTimeline.loadTrack.at(seq)
    if (trackAlpha > 0f) {
        val lx = SplashGeometry.LOADING_MARGIN.toPx()
        val ly = geom.loadingTop.toPx()
        val lw = w - 2 * lx
        val lh = SplashGeometry.LOADING_HEIGHT.toPx()
        val radius = CornerRadius(lh / 2f, lh / 2f)
        drawRoundRect(
            color = onBand.copy(alpha = 0.14f * trackAlpha),
            topLeft = Offset(lx, ly),
            size = Size(lw, lh),
            cornerRadius = radius,
        )
        val fill = loadingFill(raw, clock)
        if (fill > 0f) {
            val fillW = lw * fill
            // In RTL the fill grows from the right edge. The gradient is reversed so its first
            // stop sits at the leading edge of the fill.
            val fillX = if (isRtl) lx + lw - fillW else lx
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colorStops = honeyStops.toTypedArray(),
                    startX = if (isRtl) fillX + fillW else fillX,
                    endX = if (isRtl) fillX else fillX + fillW,
                ),
                topLeft = Offset(fillX, ly),
                size = Size(fillW, lh),
                cornerRadius = radius,
                alpha = trackAlpha,
            )
        }
    }
}

/**
 * The loading fill: follows `loadFill`, capped at 92 % until the gate resolves, then the
 * cap eases to 100 % over 0.2 s. Without a live clock the natural fill is used.
 */
internal fun loadingFill(raw: Long, clock: SplashClock?): Float {
    val natural = SplashTimeline.loadFill.at(raw)
    // Previews, tests and other non-live cases use the timeline fill as is.
    if (clock == null) return natural
    // With no recorded ready time, the ease is anchored 200 ms before the exit time, so after the
    // 8 s timeout the fill still reaches 100 % exactly at exit. With neither time set, the fill
    // holds at 92 %.
    val readyAt = clock.readyAt ?: clock.exitAt?.minus(SplashFillCompleteMs)
        ?: return natural.coerceAtMost(SplashTimeline.LOAD_HOLD)
    // Clamped, so frames before the anchor give k = 0 and the cap stays 92 %. For example, 100 ms
    // after ready, k = 0.5 and the cap is 0.96.
    val k = ((raw - readyAt).toFloat() / SplashFillCompleteMs).coerceIn(0f, 1f)
    // The cap only limits the timeline fill and never pushes it ahead of what loadFill gives at
    // this time.
    return minOf(natural, SplashTimeline.LOAD_HOLD + (1f - SplashTimeline.LOAD_HOLD) * k)
}

/**
 * Progress of the exit (0 → 1, eased by the exit curve) from the clock's exit time;
 * 0 while no exit time is set or without a live clock.
 */
internal fun exitProgress(raw: Long, clock: SplashClock?): Float {
    // Without a live clock or an exit time, the mark stays at full size.
    val exitAt = clock?.exitAt ?: return 0f
    return SplashTimeline.exitCurve.transform(
        ((raw - exitAt).toFloat() / SplashExitFadeMs).coerceIn(0f, 1f),
    )
}

const val SplashPrimaryTag = "splash-wordmark-primary"
const val SplashSecondaryTag = "splash-wordmark-secondary"
const val SplashTaglineTag = "splash-tagline"

/** Length of the exit transition. */
private const val SplashExitFadeMs = 220L
/** The loading fill completes to 100 % over 0.2 s once ready. */
private const val SplashFillCompleteMs = 200L
/** Beat between the gate resolving and the exit. */
private const val SplashResolveHoldMs = 200L

/**
 * The order must match the day index used by Landmarks, with 0 = Sunday.
 */
private val LandmarkNames = intArrayOf(
    R.string.sh_00_landmark_sun,
    R.string.sh_00_landmark_mon,
    R.string.sh_00_landmark_tue,
    R.string.sh_00_landmark_wed,
    R.string.sh_00_landmark_thu,
    R.string.sh_00_landmark_fri,
    R.string.sh_00_landmark_sat,
)
