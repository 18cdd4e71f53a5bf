/*
 * Renders a safety card screen in one of three layouts, chosen on each composition: a compact
 * layout handed to CompactSafetyCardLayout, a board-first layout for non-compact cards that have a
 * breaker board and at least one step, or a plain column with a header band, a scrolling list of
 * steps and the actions below it. The caller can pass the presentation; otherwise it is derived
 * from whether the card has steps, an urgent handler and a board. The scroll state, the urgent
 * strings and the collapsed flag are built once, before the layout is chosen, and shared by
 * whichever layout runs. A home indicator is drawn after the chosen layout in every case.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.feature.ask.BreakerBoardUi

/**
 * Callbacks that the caller leaves null drop out of the UI: a null onUrgentCta removes the urgent
 * handler, and a null breakerBoard rules out the board-first layout.
 */
@Composable
fun SafetyCardV7Screen(
	card: SafetyCardV7,
	onCall: () -> Unit,
	onContinue: () -> Unit,
	onBack: () -> Unit,
	modifier: Modifier = Modifier,
	continuePending: Boolean = false,
	breakerBoard: BreakerBoardUi? = null,
	instrumentOverlay: (@Composable () -> Unit)? = null,
	showContinue: Boolean = true,
	showCall: Boolean = true,
	onUrgentCta: (() -> Unit)? = null,
	presentation: SafetyCardPresentation? = null,
) {
	val colors = tikramColors
	// An explicit presentation always wins. Without one, the fallback sees three flags, so a card
	// with steps and no urgent handler or board gives safetyCardPresentation(true, false, false).
	val resolvedPresentation = presentation ?: safetyCardPresentation(
		hasSteps = card.steps.isNotEmpty(),
		hasUrgentCallout = onUrgentCta != null,
		hasBoard = breakerBoard != null,
	)
	// This single scroll state drives the compact body's fade check, is passed to the board-first
	// layout and scrolls the plain column, so only one list scrolls at a time.
	val scroll = rememberScrollState()
	val header = rememberHeaderComponents()
	val extra = instrumentOverlay
	val urgentLabel = stringResource(R.string.sv7_urgent_cta_default)
	// The urgent disclaimer joins the general and the urgent disclaimer strings with one space.
	// The compact actions, the measurement copy and both other layouts all reuse it.
	val urgentDisclaimer = "${stringResource(R.string.sv7_safety_disclaimer)} ${stringResource(R.string.sv7_safety_disclaimer_urgent)}"
	// This captures header.collapsed only when the headline or the header object changes. Nothing
	// here writes to it, so it holds that value until one of those keys changes.
	val collapsed by remember(card.headline, header) {
		mutableStateOf(header.collapsed)
	}
	// Both compact variants take the same branch below. No other check in this function tells them
	// apart.
	val compact = resolvedPresentation == SafetyCardPresentation.Compact ||
		resolvedPresentation == SafetyCardPresentation.CompactContent
	val compactContinueVisible = compact && showContinue
	val compactContinueInScroll = compact && showContinue
	val compactHasUrgentCallout = compact && onUrgentCta != null
	// Continue is pinned outside the scroll only when it is visible in the compact layout but not
	// placed in the scroll.
	val pinCompactContinue = compactContinueVisible && !compactContinueInScroll
	val compactFooter = compact

	// The test tag follows the branch, so tests can tell the compact layout from the other two.
	TikramScreen(
		modifier = modifier
			.fillMaxSize()
			.background(colors.surface)
			.testTag(if (compactFooter) "safety-v7-compact-layout" else "safety-v7-card"),
	) {
		// The branches are checked in order, so compact wins even when a board is present.
		// Example: a non-compact card with a board but no steps fails the second check and falls
		// to the plain column.
		when {
			compactFooter -> {
				CompactSafetyCardLayout(
					modifier = Modifier
						.fillMaxSize()
						.background(colors.surface),
					compactHasUrgentCallout = compactHasUrgentCallout,
					urgentLabel = urgentLabel,
					urgentDisclaimer = urgentDisclaimer,
					band = {
						SafetyBandV7(
							icon = card.icon,
							headline = card.headline,
							sub = card.sub,
							onBack = onBack,
							backLabel = stringResource(R.string.sv7_back),
							modifier = Modifier,
							compact = true,
							collapsed = collapsed,
							measurementOnly = false,
						)
					},
					body = { reserveFooter ->
						Column(
							modifier = Modifier
								.fillMaxWidth()
								.drawWithContent {
									drawContent()
									// The fade is drawn only when the compact layout asks the body
									// to reserve footer space and more content lies below the
									// visible part, so it disappears once the user scrolls to the
									// end.
									if (reserveFooter && scroll.maxValue > scroll.value) {
										// drawWithContent sits outside verticalScroll, so this
										// size is the visible viewport and the fade stays pinned
										// to its bottom edge. The 24 dp band is capped at the
										// viewport height: a viewport 16 dp tall is faded over its
										// whole height.
										val fade = 24.dp.toPx().coerceAtMost(size.height)
										drawRect(
											brush = Brush.verticalGradient(
												colors = listOf(
													Color.Transparent,
													colors.surfaceContainerLowest,
												),
												startY = size.height - fade,
												endY = size.height,
											),
											topLeft = Offset(0f, size.height - fade),
											size = Size(size.width, fade),
										)
									}
								}
								.clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
								.background(colors.surfaceContainerLowest)
								.verticalScroll(scroll)
								.padding(horizontal = 20.dp, vertical = 12.dp),
							verticalArrangement = Arrangement.spacedBy(10.dp),
						) {
							// Steps are numbered from 1. Three steps show as 1/3, 2/3 and 3/3.
							card.steps.forEachIndexed { index, step ->
								SafetyStepRowV7(
									index = index + 1,
									total = card.steps.size,
									text = step,
									compact = true,
									compactPinnedCta = pinCompactContinue,
								)
							}
							// The instrument overlay scrolls with the steps, below the last one.
							extra?.invoke()
						}
					},
					actions = { includeUrgentCta ->
						SafetyActionsV7(
							onCall = onCall,
							onContinue = if (showContinue) onContinue else null,
							continuePending = continuePending,
							minButtonHeight = 48.dp,
							urgentCtaLabel = if (includeUrgentCta) urgentLabel else null,
							urgentCtaDisclaimer = if (includeUrgentCta) urgentDisclaimer else null,
							onUrgentCta = if (includeUrgentCta) onUrgentCta else null,
							calloutMinHeight = if (compactHasUrgentCallout) 4.dp else 12.dp,
							calloutMaxHeight = if (compactHasUrgentCallout) 8.dp else 16.dp,
							bottomPadding = 12.dp,
						)
					},
					measureActions = {
						// Inert copy of the actions with the urgent callout shown, rendered in inspection mode.
						CompositionLocalProvider(LocalInspectionMode provides true) {
							// The buttons are 48 dp and the callout range is 4–8 dp, the same as
							// the live compact actions when an urgent handler exists, so this copy
							// takes the size of that case. All of its handlers are no-ops.
							SafetyActionsV7(
								onCall = {},
								onContinue = {},
								continuePending = continuePending,
								minButtonHeight = 48.dp,
								urgentCtaLabel = urgentLabel,
								urgentCtaDisclaimer = urgentDisclaimer,
								onUrgentCta = {},
								interactive = false,
								calloutMinHeight = 4.dp,
								calloutMaxHeight = 8.dp,
								bottomPadding = 12.dp,
							)
						}
					},
				)
			}
			// The overlay is wrapped in a lambda, so a null overlay becomes an empty composable.
			// onUrgentCta passes through unchanged and may still be null.
			breakerBoard != null && !compact && card.steps.isNotEmpty() -> {
				BoardFirstViewportLayout(
					modifier = Modifier
						.fillMaxSize()
						.background(colors.surface),
					card = card,
					board = breakerBoard,
					onBack = onBack,
					onCall = onCall,
					onContinue = if (showContinue) onContinue else null,
					continuePending = continuePending,
					extra = { extra?.invoke() },
					urgentLabel = urgentLabel,
					onUrgent = onUrgentCta,
					urgentDisclaimer = urgentDisclaimer,
					scroll = scroll,
				)
			}
			else -> {
				// The band sits on top, the weighted step list fills the middle and the actions
				// stay below the scroll, so they remain on screen however long the list is.
				Column(
					modifier = Modifier
						.fillMaxSize()
						.background(colors.surface),
					verticalArrangement = Arrangement.Top,
					horizontalAlignment = Alignment.Start,
				) {
					SafetyBandV7(
						icon = card.icon,
						headline = card.headline,
						sub = card.sub,
						onBack = onBack,
						backLabel = stringResource(R.string.sv7_back),
						compact = compact,
						collapsed = collapsed && compact,
					)
					// weight(1f) gives the list only the height left after the band and the
					// actions are measured, which is why it needs its own vertical scroll.
					Column(
						modifier = Modifier
							.weight(1f)
							.fillMaxWidth()
							.clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
							.background(colors.surfaceContainerLowest)
							.drawWithContent {
								drawContent()
								if (compactFooter && scroll.maxValue > scroll.value) {
									val fade = 24.dp.toPx().coerceAtMost(size.height)
									drawRect(
										brush = Brush.verticalGradient(
											colors = listOf(
												Color.Transparent,
												colors.surfaceContainerLowest,
											),
											startY = size.height - fade,
											endY = size.height,
										),
										topLeft = Offset(0f, size.height - fade),
										size = Size(size.width, fade),
									)
								}
							}
							.verticalScroll(scroll)
							.padding(
								start = 20.dp,
								top = 20.dp,
								end = 20.dp,
								bottom = 16.dp,
							),
						verticalArrangement = Arrangement.spacedBy(10.dp),
						horizontalAlignment = Alignment.Start,
					) {
						card.steps.forEachIndexed { index, step ->
							SafetyStepRowV7(
								index = index + 1,
								total = card.steps.size,
								text = step,
								compact = compact,
								compactPinnedCta = pinCompactContinue,
							)
							// The board illustration is placed once, right after the first step.
							// With no steps it is never drawn.
							if (index == 0) breakerBoard?.let {
								BreakerBoardIllustration(
									circuit = it.circuit,
									label = it.label,
									modifier = Modifier.testTag("safety-v7-breaker-board"),
									illustrationCount = it.count,
									illustrationDescription = it.description,
								)
							}
						}
						extra?.invoke()
						if (compact && !pinCompactContinue) {
							SafeContinueButton(
								onContinue = onContinue,
								pending = continuePending,
								modifier = Modifier.padding(top = 6.dp),
							)
						}
					}
					// This layout uses larger 56 dp buttons. The urgent label and disclaimer are
					// always passed here, while the handler may be null.
					SafetyActionsV7(
						onCall = onCall,
						onContinue = if (!showContinue || (compact && !pinCompactContinue)) null else onContinue,
						continuePending = continuePending,
						minButtonHeight = 56.dp,
						urgentCtaLabel = urgentLabel,
						urgentCtaDisclaimer = urgentDisclaimer,
						onUrgentCta = onUrgentCta,
						bottomPadding = 10.dp,
					)
				}
			}
		}

		// The home indicator is composed after the when block, so it is drawn whichever layout was
		// chosen.
		HomeIndicatorMock()
	}
}
