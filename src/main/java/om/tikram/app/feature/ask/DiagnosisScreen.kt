/*
 * Renders the diagnosis screen from a DiagnosisUiState: a diagnosis-and-quote block, optional
 * style choices, an optional location step, an information block and an action area, arranged in
 * one of three layouts chosen from the adaptive window size. Everything scrolls in one column
 * whose scroll state comes from rememberRequestScroll, keyed by the history key. Each change of
 * scroll value, maximum and drag state is fed to a HistoryFollow tracker. While the tracker
 * reports following, the top of the job spec is brought into view once per history key. The
 * primary button scrolls to the style choices until they have been on screen, and only then calls
 * onInvite.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.design.BodyText
import om.tikram.app.design.CardHeader
import om.tikram.app.design.EyebrowText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.GuaranteeRightsNote
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalAdaptiveWindowInfo
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.NumberedSteps
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramTheme
import om.tikram.app.design.TonalButton
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink2
import om.tikram.app.design.isLargeFont

/**
 * A null jobStyle hides the choice block and makes the primary button call onInvite directly. A
 * null finalLocation hides the location step. Step eyebrows appear only when both are given.
 */
@Composable
internal fun DiagnosisScreen(
	state: DiagnosisUiState,
	onBack: () -> Unit,
	onInvite: () -> Unit,
	onKashif: () -> Unit,
	onStep: ((Int) -> Unit)? = null,
	onPerson: () -> Unit = {},
	jobStyle: JobStyleUi? = null,
	onStyleChange: (StylePreferences) -> Unit = {},
	onStyleUseHousehold: () -> Unit = {},
	history: HomeHistoryUi? = null,
	loadPhoto: (suspend (PhotoNote) -> ByteArray?)? = null,
	loadVideo: (suspend (PhotoNote) -> ByteArray?)? = null,
	resolveMediaKind: (suspend (String) -> String?)? = null,
	scrollMemory: HistoryScrollMemory? = null,
	onAddDetails: () -> Unit = {},
	finalLocation: (@Composable () -> Unit)? = null,
) {
	val c = LocalTikramColors.current
	// The scroll memory key is the history key with an "akx:" prefix, or null when there is no
	// history key; restorePosition supplies the initial follow flag below.
	val (historyScroll, restorePosition) = rememberRequestScroll(state.historyKey?.let { "akx:$it" }, scrollMemory)
	// Rebuilt whenever historyKey changes, so each thread starts from its own followAtOpen flag.
	val historyFollow = remember(state.historyKey) { HistoryFollow(restorePosition.followAtOpen) }
	val inspectionMode = LocalInspectionMode.current
	// Null for an empty history; used as an effect key so the spec-top effect runs again when a
	// new entry arrives.
	val latestHistoryKey = state.history.lastOrNull()?.key
	// snapshotFlow emits a new Triple whenever the scroll value, maxValue or drag state changes,
	// and each one is passed to the tracker so it can update following.
	LaunchedEffect(historyScroll, historyFollow) {
		snapshotFlow { Triple(historyScroll.value, historyScroll.maxValue, historyScroll.isScrollInProgress) }
			.collect { (value, max, dragging) -> historyFollow.onScroll(value, max, dragging) }
	}
	// Attached to the top of the spec inside DiagnosisAndQuote; it is recreated, like the flag
	// below it, for each historyKey.
	val specTop = remember(state.historyKey) { BringIntoViewRequester() }
	var openedAtSpec by remember(state.historyKey) { mutableStateOf(false) }
	// Keyed on maxValue and following so it retries when the content grows or following turns on.
	// It does nothing in previews, with no history entries, when not following, once it has
	// already run, or while the content cannot scroll (maxValue 0).
	LaunchedEffect(historyScroll, latestHistoryKey, historyScroll.maxValue, historyFollow.following) {
		if (inspectionMode || latestHistoryKey == null || !historyFollow.following || openedAtSpec || historyScroll.maxValue <= 0) {
			return@LaunchedEffect
		}
		// Once per thread: bring the top of the job spec into view while following.
		openedAtSpec = true
		// The rect starts at the requester's top-left corner and is taller than any screen, so the
		// request concerns the top edge of the spec rather than the whole block.
		specTop.bringIntoView(
			Rect(
				left = 0f,
				top = 0f,
				right = 1f,
				bottom = 100000f
			)
		)
	}
	// Scroll target for the style choices; choicesOpened records whether they have been on screen
	// for this historyKey.
	val choiceAnchor = remember(state.historyKey) { BringIntoViewRequester() }
	var choicesOpened by remember(state.historyKey) { mutableStateOf(false) }
	// The click handler is not a coroutine, so bringIntoView is launched in this scope, which is
	// tied to the composition.
	val anchorScope = rememberCoroutineScope()
	// While the style choices have not been seen yet, the CTA scrolls to them
	// first; after that it invites.
	val invite: () -> Unit = {
		if (jobStyle != null && !choicesOpened) {
			// Also set by onGloballyPositioned on the choice block, so a user who has already
			// scrolled to the choices goes straight to onInvite on the first tap.
			choicesOpened = true
			anchorScope.launch { choiceAnchor.bringIntoView() }
		} else {
			onInvite()
		}
	}
	val largeFont = isLargeFont()
	// Tablet and medium windows get their own centered job-spec layouts.
	val adaptiveWindow = LocalAdaptiveWindowInfo.current
	// For example, 900x500 dp gives the tablet layout and 700x500 gives medium. Both 700x400 and
	// 900x400 fail the height check and use the single-column phone layout.
	val usesTabletJobSpec = adaptiveWindow.widthDp >= 840 &&
		adaptiveWindow.heightDp >= 480
	val usesMediumJobSpec = !usesTabletJobSpec &&
		adaptiveWindow.widthDp >= 600 &&
		adaptiveWindow.widthDp < 840 &&
		adaptiveWindow.heightDp >= 480
	// Null whenever kashif is unavailable. When present, it decides both the large-font text in
	// the information block and the visit button in the actions.
	val visitLabel = if (state.kashifAvailable) {
		state.kashifLabel ?: stringResource(R.string.akx_kashif)
	} else {
		null
	}
	// Step eyebrows only appear when both the choices and the location step are shown.
	val showChoicePrompt = jobStyle != null
	val showFinalFlow = finalLocation != null
	val showFlowLabels = showChoicePrompt && showFinalFlow
	val diagnosisCard: @Composable ColumnScope.() -> Unit = {
		DiagnosisAndQuote(
			state = state,
			specTop = specTop,
			colors = c,
			loadPhoto = loadPhoto,
			loadVideo = loadVideo,
			resolveMediaKind = resolveMediaKind,
			largeFont = largeFont
		)
	}
	val choiceCard: @Composable ColumnScope.() -> Unit = {
		if (jobStyle != null) {
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.bringIntoViewRequester(choiceAnchor)
					.onGloballyPositioned { coordinates ->
						val visibleHeight = coordinates.boundsInWindow().run { bottom - top }
						if (visibleHeight > 0f) choicesOpened = true
					}
					.then(
						if (usesTabletJobSpec) {
							Modifier
								.semantics {
									isTraversalGroup = true
									traversalIndex = 1f
								}
								.testTag("job-spec-tablet-choices")
						} else {
							Modifier
						}
					),
				verticalArrangement = Arrangement.spacedBy(6.dp),
				horizontalAlignment = Alignment.Start
			) {
				if (showFlowLabels) {
					EyebrowText(
						text = stringResource(R.string.akx_step_choices),
						color = c.primary
					)
				}
				StyleSlidersCard(
					ui = jobStyle,
					onChange = onStyleChange,
					onUseHousehold = onStyleUseHousehold
				)
			}
		}
	}
	val locationFlow: @Composable ColumnScope.() -> Unit = {
		if (finalLocation != null) {
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.then(
						if (usesTabletJobSpec) {
							Modifier
								.semantics {
									isTraversalGroup = true
									traversalIndex = 2f
								}
								.testTag("job-spec-tablet-where")
						} else {
							Modifier
						}
					),
				verticalArrangement = Arrangement.spacedBy(6.dp),
				horizontalAlignment = Alignment.Start
			) {
				if (showFlowLabels) {
					EyebrowText(
						text = stringResource(R.string.akx_step_where),
						color = c.primary
					)
				}
				finalLocation()
			}
		}
	}
	val informationCard: @Composable ColumnScope.() -> Unit = {
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.then(
					if (usesTabletJobSpec) {
						Modifier.semantics {
							isTraversalGroup = true
							traversalIndex = 3f
						}
					} else {
						Modifier
					}
				),
			verticalArrangement = Arrangement.spacedBy(12.dp),
			horizontalAlignment = Alignment.Start
		) {
			// The to-do card is only shown when there are steps; an empty list leaves it out.
			if (state.steps.isNotEmpty()) {
				TikramCard(spacing = 16.dp) {
					CardHeader(
						title = stringResource(R.string.akx_todo),
						icon = IconName.tool
					)
					NumberedSteps(
						steps = state.steps
					)
				}
			}
			GhostButton(
				text = stringResource(R.string.p0_add_detail),
				onClick = onAddDetails,
				modifier = Modifier.fillMaxWidth()
			)
			GuaranteeRightsNote(
				floor = stringResource(R.string.guar_floor),
				rights = stringResource(R.string.guar_rights)
			)
			// A result note takes priority. The closed message appears only when there is no note
			// and neither booking nor kashif is possible.
			val explanation = state.resultNote
			if (explanation != null) {
				TikramCard(
					spacing = 16.dp,
					contentPadding = 14.dp
				) {
					BodyText(
						text = explanation,
						modifier = Modifier
							.fillMaxWidth()
							.testTag("job-spec-explanation"),
						selectable = true
					)
				}
			} else if (!state.canBook && !state.kashifAvailable) {
				TikramCard(
					spacing = 16.dp,
					contentPadding = 14.dp
				) {
					BodyText(
						text = stringResource(R.string.ak_closed)
					)
				}
			}
			// With large fonts the visit label is shown here as text; the action
			// row then only carries a short button.
			if (largeFont && visitLabel != null) {
				BodyText(
					text = visitLabel,
					modifier = Modifier.fillMaxWidth(),
					color = c.ink2,
					selectable = true
				)
			}
			// Receives the optional history UI as is; a null value is passed through.
			HomeHistoryBlock(
				ui = history
			)
			TikramCard(
				spacing = 16.dp,
				glow = true,
				contentPadding = 14.dp
			) {
				Row(
					verticalAlignment = Alignment.CenterVertically,
					horizontalArrangement = Arrangement.spacedBy(12.dp)
				) {
					TikramIcon(name = IconName.network, tint = c.primary, size = 24.dp)
					// weight(1f) gives the text whatever width the 24 dp icon leaves, so long
					// lines wrap instead of pushing the icon out.
					BodyText(text = state.fiveLine, modifier = Modifier.weight(1f), selectable = true)
				}
			}
		}
	}
	// canBook shows the primary CTA and visitLabel adds a visit button. When neither booking nor
	// kashif is available, only the person button is shown. With kashif but no booking, the visit
	// button appears alone.
	val actions: @Composable ColumnScope.() -> Unit = {
		if (state.canBook) {
			PrimaryButton(
				text = state.ctaLabel ?: stringResource(R.string.akx_cta),
				onClick = invite
			)
		}
		visitLabel?.let { label ->
			if (largeFont) TonalButton(
				text = stringResource(R.string.akk_kT),
				onClick = onKashif
			) else GhostButton(
				text = label,
				onClick = onKashif,
				color = c.honeyText,
				maxLines = Int.MAX_VALUE
			)
		}
		// Nothing to book and no visit: offer a person instead.
		if (!state.canBook && !state.kashifAvailable) {
			PrimaryButton(
				text = stringResource(R.string.rn_me_help_sub),
				onClick = onPerson
			)
		}
	}
	val screenActions: @Composable ColumnScope.() -> Unit = if (usesTabletJobSpec) {
		{
			BoxWithConstraints(Modifier.fillMaxWidth()) {
				// Lines the actions up under the right-hand pane of the tablet layout.
				val centeredSequenceWidth = minOf((adaptiveWindow.widthDp - 32).coerceAtLeast(0).dp, 916.dp)
				Row(
					modifier = Modifier
						.width(centeredSequenceWidth)
						.align(Alignment.TopCenter)
						.testTag("job-spec-tablet-actions")
				) {
					// Same width as the left diagnosis column, so the actions start under the
					// right-hand pane and are capped at its 480 dp.
					Spacer(modifier = Modifier.width(436.dp))
					Column(
						modifier = Modifier
							.weight(1f)
							.widthIn(max = 480.dp)
					) {
						actions()
					}
				}
			}
		}
	} else if (usesMediumJobSpec) {
		{
			// Centres the actions at up to 600 dp, the same limit as the medium content column.
			BoxWithConstraints(Modifier.fillMaxWidth()) {
				Column(
					modifier = Modifier
						.widthIn(max = 600.dp)
						.fillMaxWidth()
						.align(Alignment.TopCenter)
				) {
					actions()
				}
			}
		}
	} else {
		// The phone layout places the actions directly under the content.
		actions
	}
	// One scroll container driven by historyScroll, so the follow tracker and both bringIntoView
	// requests act on this column; the actions scroll with the content.
	val content: @Composable BoxScope.() -> Unit = {
		Column(
			modifier = Modifier
				.fillMaxSize()
				.verticalScroll(historyScroll)
				.padding(16.dp),
			verticalArrangement = Arrangement.spacedBy(12.dp),
			horizontalAlignment = Alignment.Start
		) {
			TikramAppBar(
				title = stringResource(R.string.akx_title),
				onBack = onBack
			)
			// The left column is 436 dp including a 20 dp gap and holds the diagnosis; the right
			// column takes the rest, up to 480 dp.
			if (usesTabletJobSpec) {
				Row(
					modifier = Modifier
						.align(Alignment.CenterHorizontally)
						.widthIn(max = 916.dp)
						.fillMaxWidth(),
					verticalAlignment = Alignment.Top
				) {
					Column(
						modifier = Modifier
							.width(436.dp)
							.padding(end = 20.dp),
						verticalArrangement = Arrangement.spacedBy(12.dp),
						horizontalAlignment = Alignment.Start
					) {
						diagnosisCard()
					}
					Column(
						modifier = Modifier
							.weight(1f)
							.widthIn(max = 480.dp),
						verticalArrangement = Arrangement.spacedBy(12.dp),
						horizontalAlignment = Alignment.Start
					) {
						choiceCard()
						locationFlow()
						informationCard()
					}
				}
			} else if (usesMediumJobSpec) {
				Column(
					modifier = Modifier
						.align(Alignment.CenterHorizontally)
						.widthIn(max = 600.dp)
						.fillMaxWidth(),
					verticalArrangement = Arrangement.spacedBy(12.dp),
					horizontalAlignment = Alignment.Start
				) {
					diagnosisCard()
					choiceCard()
					locationFlow()
					informationCard()
				}
			} else {
				diagnosisCard()
				choiceCard()
				locationFlow()
				informationCard()
			}
			screenActions()
		}
	}
	// The whole screen body is handed to TikramScreen as a single content slot.
	TikramScreen(
		content = content
	)
}

/**
 * The previews pass only the required callbacks, so jobStyle and finalLocation stay null and no
 * eyebrows show. Inspection mode also skips the spec-top scroll.
 */
@Preview(locale = "ar")
@Composable
private fun DiagnosisToeRadiatorPreview() {
	TikramTheme {
		DiagnosisScreen(
			state = SampleAskData.toeRadiatorDiagnosis,
			onBack = {},
			onInvite = {},
			onKashif = {}
		)
	}
}

@Preview(locale = "ar")
@Composable
private fun DiagnosisUrgentPreview() {
	TikramTheme {
		DiagnosisScreen(
			state = SampleAskData.urgentDiagnosis,
			onBack = {},
			onInvite = {},
			onKashif = {}
		)
	}
}

@Composable
internal fun GuideCard(
    tip: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {}


@Preview(locale = "ar")
@Composable
private fun DiagnosisLongDiyPreview() {
	TikramTheme {
		DiagnosisScreen(
			state = SampleAskData.longDiyDiagnosis,
			onBack = {},
			onInvite = {},
			onKashif = {}
		)
	}
}
