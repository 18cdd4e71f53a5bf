/*
 * Renders the final "where is the job" step for a request and keeps it in step with the model's
 * location state. The section asks the model to load homes and rooms, and reloads on several
 * triggers. It builds an ordered list of place choices, pre-fills a known place and passes
 * everything to the location card. It also shows a retry button for failures and a dialog that
 * restarts the request in another customer household. Every use of the shared
 * `model.finalJobLocation` state is guarded by checking that its spec id and household id match
 * this spec, so data loaded for another request is never shown. The small helpers at the end map
 * error codes, room kinds and place keys to strings and icons, and decide whether the card still
 * has to be scrolled into view.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.first
import om.tikram.app.R
import om.tikram.app.data.model.JobLocationGate
import om.tikram.app.data.model.JobSpec
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalAdaptiveWindowInfo
import om.tikram.app.design.Sheet
import om.tikram.app.design.TonalButton
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.places.FinalJobLocationCard
import om.tikram.app.feature.places.FinalLocationCopy
import om.tikram.app.feature.places.LocationOption
import om.tikram.app.feature.places.LocationTile
import om.tikram.app.feature.places.MapLibrePlaceMap
import om.tikram.app.feature.places.savedPlaceDisplayName

/**
 * Final requested-location slot.
 *
 * Loads the saved homes and rooms for [spec], lets the visitor pick or
 * confirm where the job happens, and offers to restart the request in
 * another customer household. [category] is passed on to the location
 * scope and start helpers.
 */
@Composable
fun FinalJobLocationSection(model: FlowModel, spec: JobSpec, go: (String) -> Unit, category: String? = null) {
    // Load location-owned data when this step is mounted. Re-run on app
    // return, active-space change, selection change and auth change.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These three flows drive reloads: a change to the active context, the household list or the
    // session state recomposes the section, and their keys feed the effects below.
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val households by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val signedSession by model.backend.session.state.collectAsStateWithLifecycle()
    // `selectionChanges` is nullable, so `activeContextSelection` is null when the backend exposes
    // no selection stream, and the reload effect then never re-runs for selection changes.
    val activeContextSelection = model.backend.contexts.selectionChanges?.collectAsStateWithLifecycle()?.value
    // `fl` is the state read during this composition; effects launched here keep this value, while
    // the version check below reads `model.finalJobLocation` afresh.
    val fl = model.finalJobLocation
    val context = LocalContext.current

        // Attached to the card's modifier so the reveal effect can ask scrolling parents to bring
        // the card into view.
        val bringLocationCardIntoView = remember { BringIntoViewRequester() }
    // Keyed by spec id, so a new spec starts again at zero and the reveal waits for that spec's
    // card to be measured.
    val locationCardHeightPx = remember(spec.id) { mutableIntStateOf(0) }
        // Both dialog flags reset when the spec or the active context key changes, which closes
        // the dialog and clears any earlier handoff failure.
        var restartDialogOpen by remember(spec.id, active?.key) { mutableStateOf(false) }
        var restartHandoffFailed by remember(spec.id, active?.key) { mutableStateOf(false) }
        // All three session fields are keys, so a new auth generation, a changed verified user or
        // a changed user id each trigger a fresh load, as does first composition.
        LaunchedEffect(
            spec.id,
            active?.key,
            activeContextSelection,
            signedSession.authGeneration,
            signedSession.verifiedUserId,
            signedSession.userId,
        ) { model.openFinalJobLocation(spec) }
        // The observer stays keyed on the spec id; the latest reload lambda is
        // read each time the visitor returns to the app.
        val reloadForCurrentSpec = remember(model, spec) {
            { model.openFinalJobLocation(spec) }
        }
        // The observer below is registered only once per spec id; going through this updated state
        // means it always calls the lambda built for the latest `spec` object.
        val reloadOnResume = rememberUpdatedState(reloadForCurrentSpec)
        // Removing the observer on dispose keeps an old screen from reloading after it has left
        // composition or the lifecycle owner has changed.
        DisposableEffect(lifecycle, model, spec.id) {
            val observer = FinalLocationReturnObserver {
                reloadOnResume.value()
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        LaunchedEffect(
            spec.id,
            spec.version,
            spec.locationGate,
            spec.homeId,
            spec.roomId,
        ) {
            // Reload when the loaded state was observed for another spec version.
            val loaded = model.finalJobLocation
            // A reload happens only when the state belongs to this spec, no save is in flight and
            // the version differs; for example, observed version 3 against spec version 4 reloads,
            // but not while saving.
            if (
                loaded.specId == spec.id &&
                !loaded.saving &&
                loaded.observedSpecVersion != spec.version
            ) {
                model.openFinalJobLocation(spec)
            }
        }
        // True only when the loaded state belongs to this spec and household; the reveal is not
        // allowed to scroll for stale state.
        val revealRefresh = fl.specId == spec.id && fl.householdId == spec.householdId
        val revealToken = fl.revealToken
        // Re-runs on each new token; for example, token 7 with 6 already shown and matching state
        // scrolls, while token 0 or a token equal to the shown one does nothing.
        LaunchedEffect(revealToken, revealRefresh) {
            if (
                finalLocationRevealPending(
                        token = revealToken,
                        shown = model.finalLocationRevealShown,
                        matches = revealRefresh,
                    )
            ) {
                // Wait until the card has been measured, then scroll its bottom into view.
                val measuredHeight = snapshotFlow { locationCardHeightPx.intValue }
                    .first { it > 0 }
                // The token is recorded before scrolling, so later runs of this effect with the
                // same token skip the reveal.
                model.finalLocationRevealShown = fl.revealToken
                val bottom = measuredHeight.toFloat()
                // A 1×1 rect at the card's bottom edge; for a height of 480 px it spans y 479–480,
                // so parents scroll only far enough to show the bottom.
                bringLocationCardIntoView.bringIntoView(
                    Rect(0f, bottom - 1f, 1f, bottom),
                )
            }
        }
        val homeLabel = stringResource(R.string.rn_switch_home)
        // Only customer contexts with a non-blank household that differs from the spec's household
        // are offered; an empty list disables the restart option on the card.
        val otherCustomerContexts = households.filter {
            it.kind == "customer" &&
                !it.householdId.isNullOrBlank() &&
                it.householdId != spec.householdId
        }
        val locationErrorCode = fl.errorCode
        // Null codes, and codes that map to no resource, produce no error text on the card.
        val locationError = finalJobLocationErrorResource(locationErrorCode)?.let { stringResource(it) }
        val inspection = LocalInspectionMode.current

        val adaptiveWindow = LocalAdaptiveWindowInfo.current
        // The private preview is built only on wide windows with a signed-in session; otherwise
        // `previewContent` is null.
        val privatePreviewEnabled = adaptiveWindow.isWide && signedSession.signedIn
        val privateRequestPreview =
            if (privatePreviewEnabled) model.finalLocationPreview(spec, activeContextSelection) else null
        val privateRequestPreviewContent: (@Composable () -> Unit)? = privateRequestPreview?.let { selection ->
            @Composable {
                // Keying on these values rebuilds the preview subtree, map included, whenever the
                // spec, its version, the context selection, the auth generation or the previewed
                // selection changes.
                key(spec.id, spec.version, activeContextSelection, signedSession.authGeneration, selection) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .testTag("final-location-private-preview"),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // If the previewed home is not among the loaded homes yet, the label is
                        // empty and the text reads only the home label and a colon.
                        val previewHome = fl.homes.firstOrNull { it.id == selection.homeId }
                        val savedPlaceLabel = previewHome?.let { savedPlaceDisplayName(it, homeLabel) }
                        BodyText(
                            "$homeLabel: ${savedPlaceLabel.orEmpty()}",
                        )
                        // The map is left out in inspection mode, so tooling previews render only
                        // the text.
                        if (!inspection) {
                            MapLibrePlaceMap(
                                selection.latitude,
                                selection.longitude,
                                null,
                                Modifier.fillMaxWidth().weight(1f),
                                context,
                                false,
                            )
                        }
                    }
                }
            }
        }

        val scope = jobLocationScope(spec, category)
        // Outdoor scopes offer a "not sure" choice; every other scope offers "whole home" under
        // the same slot.
        val notSureLabel = stringResource(if (scope == LocationScope.Outdoor) R.string.fl_not_sure else R.string.fl_whole_home)
        val standardPlaceLabels = standardPlaces.associateWith { stringResource(it.labelRes) }
        // A room uses its own label when it is non-blank; otherwise it falls back to the localized
        // label for its kind.
        val roomLabels = fl.rooms.associate { room ->
            room.id to (room.label?.takeIf { it.isNotBlank() } ?: finalRoomKindLabel(room.kind))
        }
        // Until the loaded state matches this spec and household there are no choices, so rooms
        // from another request are never offered.
        val choices = if (fl.specId == spec.id && fl.householdId == spec.householdId) {
            jobLocationChoices(
                scope,
                jobLocationStart(spec, category),
                fl.rooms,
                notSureLabel,
                { standardPlaceLabels.getValue(it) },
                { roomLabels.getValue(it.id) },
                typical = jobTypicalRooms(spec),
            )
        } else {
            emptyList()
        }
        // Matches the customer's own place words against the choices and rooms; null whenever the
        // state does not match this spec.
        val previouslyConfirmedLocationKey =
            if (fl.specId == spec.id && fl.householdId == spec.householdId) {
                knownJobLocationKey(
                    said = customerPlaceWords(spec),
                    choices = choices,
                    rooms = fl.rooms,
                )
            } else {
                null
            }

        // A previously confirmed place is listed first.
        val orderedChoices =
            choices.filter { it.key == previouslyConfirmedLocationKey } +
                choices.filterNot { it.key == previouslyConfirmedLocationKey }
        // Null when no choice carries the previously confirmed key; otherwise it is the head of
        // `orderedChoices`.
        val selectedChoice = orderedChoices.firstOrNull { it.key == previouslyConfirmedLocationKey }

        // Pre-select a known saved place; re-run as homes and rooms load.
        LaunchedEffect(
            spec.id,
            selectedChoice,
            fl.loadingHomes,
            fl.loadingRooms,
            fl.homes.size,
            fl.selectedHomeId,
        ) {
            // A choice tied to a saved room pre-fills by room id; a choice that would create a
            // place passes its kind and label instead. The effect keys make this re-run as homes
            // and rooms finish loading.
            selectedChoice?.let { choice ->
                model.prefillFinalJobLocation(
                    specId = spec.id,
                    roomId = choice.roomId,
                    newKind = choice.create?.kind,
                    newLabel = choice.create?.let { standardPlaceLabels.getValue(it) },
                )
            }
        }

        // Set by the card's change action; it keeps the card expanded even when a saved place is
        // confirmed.
        var editingSavedPlace by remember(spec.id) { mutableStateOf(false) }
        // A saved key is shown only after the location has been committed for this spec and
        // household.
        val confirmedLocationKey = if (fl.specId == spec.id && fl.householdId == spec.householdId && fl.committed) {
            savedJobLocationKey(choices = orderedChoices, selectedRoomId = fl.selectedRoomId)
        } else {
            null
        }
        // Unavailable homes and unavailable rooms share one stale-selection message; unknown or
        // null codes show no notice.
        val selectionNotice = when (fl.selectionNoticeCode) {
            "home_unavailable", "room_unavailable" -> stringResource(R.string.fl_stale_selection)
            "version_changed" -> stringResource(R.string.fl_version_changed)
            "place_needed" -> stringResource(R.string.fl_place_needed)
            else -> null
        }
        val changePlaceLabel = stringResource(R.string.hh_change)

        // The card is busy while the state belongs to another spec or household, while homes or
        // rooms load, while a save runs, or while either the loaded gate or the spec gate is
        // locked.
        FinalJobLocationCard(
            homes = if (fl.specId == spec.id && fl.householdId == spec.householdId) {
                fl.homes.map { home ->
                    LocationOption(home.id, savedPlaceDisplayName(home, homeLabel))
                }
            } else {
                emptyList()
            },
            locations = orderedChoices.map { choice ->
                val room = fl.rooms.firstOrNull { it.id == choice.roomId }
                // Room tiles take their icon from the room's kind; other tiles take it from their
                // key.
                LocationTile(choice.key, choice.label, locationIcon(choice.key, room?.kind))
            },
            selectedHomeId = if (fl.specId == spec.id && fl.householdId == spec.householdId) fl.selectedHomeId else null,
            savedLocationKey = confirmedLocationKey,
            copy = FinalLocationCopy(
                stringResource(R.string.pl_pick_title),
                homeLabel,
                stringResource(R.string.fl_location),
                stringResource(R.string.fl_other_household),
                stringResource(R.string.pl_add_home_business),
            ),
            busy = fl.specId != spec.id || fl.householdId != spec.householdId ||
                fl.loadingHomes || fl.loadingRooms || fl.saving || fl.gate == JobLocationGate.Locked ||
                spec.locationGate == JobLocationGate.Locked,
            locationsReady = fl.specId == spec.id && fl.householdId == spec.householdId &&
                !fl.loadingHomes && !fl.loadingRooms,
            error = locationError,
            canRestartHousehold = otherCustomerContexts.isNotEmpty(),
            onHome = model::selectFinalLocationHome,
            onLocation = { key ->
                orderedChoices.firstOrNull { it.key == key }?.let { choice ->
                    val newPlace = choice.create
                    // A choice with a `create` entry makes a new place of that kind with its
                    // localized label; otherwise the existing room is picked.
                    if (newPlace != null) {
                        model.pickNewFinalJobLocation(newPlace.kind, standardPlaceLabels.getValue(newPlace))
                    } else {
                        model.pickFinalJobLocation(choice.roomId)
                    }
                }
            },
            onOtherHousehold = { restartDialogOpen = true },
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { locationCardHeightPx.intValue = it.height }
                .bringIntoViewRequester(bringLocationCardIntoView),
            selectionNotice = selectionNotice,
            onAddHome = {
                if (model.canAddPlaceFromFinalJobLocation(spec)) {
                    // The location reloads when the visitor returns from adding a place.
                    go("rn-me-places-add")
                }
            },
            canAddHome = fl.specId == spec.id &&
                fl.householdId == spec.householdId &&
                model.canAddPlaceFromFinalJobLocation(spec),
            previewContent = privateRequestPreviewContent,
            collapsed = confirmedLocationKey != null && !editingSavedPlace && model.finalLocationPrefilled(spec.id),
            changeLabel = changePlaceLabel,
            onChange = { editingSavedPlace = true },
        )

        // Retry is offered only for errors on this spec's state, never for `no_homes`, and not
        // while a save is running.
        if (fl.specId == spec.id && fl.householdId == spec.householdId && fl.errorCode != null &&
            fl.errorCode != "no_homes" && !fl.saving
        ) {
            // Load and context failures reopen the step; version and conflict failures go through
            // `model.retry()`. Any other code confirms again if a client request id exists, and
            // reopens otherwise.
            GhostButton(
                stringResource(R.string.mf_retry),
                onClick = {
                    when (locationErrorCode) {
                        "homes_load_error",
                        "rooms_load_error",
                        "household_mismatch",
                        "request_context_unavailable" -> model.openFinalJobLocation(spec)
                        "stale_version",
                        "idempotency_conflict",
                        "precondition_failed",
                        "location_superseded",
                        "location_locked" -> model.retry()
                        else -> if (fl.clientRequestId != null) {
                            model.confirmFinalJobLocation()
                        } else {
                            model.openFinalJobLocation(spec)
                        }
                    }
                },
            )
        }

        if (restartDialogOpen) {
            // The restart handoff needs the bundled Problem Tree.
            val handoffTree = remember {
                // The taxonomy asset is read and parsed when the dialog first composes and is kept
                // only while the dialog stays in composition, so reopening the dialog reads it
                // again.
                val json = context.assets
                    .open("taxonomy.json")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                ProblemTree.parse(json)
            }
            // Dismissing the dialog and pressing back both close it and discard the carried
            // description; the platform default width is turned off so the sheet can span the
            // window.
            Dialog(
                onDismissRequest = {
                    restartDialogOpen = false
                    model.discardDescribeCarry()
                },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                Sheet(Modifier.fillMaxWidth().safeDrawingPadding()) {
                    BodyText(stringResource(R.string.fl_restart_notice))
                    // An extra notice is shown when the carried description holds media that the
                    // restart does not carry.
                    if (model.describeCarryHasUnsupportedMedia) {
                        BodyText(stringResource(R.string.fl_video_not_carried))
                    }
                    BodyText(stringResource(R.string.fl_start_new_request))
                    // There is one button per other customer household, labelled with its display
                    // name or, when that is blank, the generic home label.
                    otherCustomerContexts.forEach { target ->
                        TonalButton(
                            target.displayName.takeIf { name -> name.isNotBlank() } ?: homeLabel,
                            onClick = {
                                val restarted = model.restartDescribeEntryInContext(
                                    tree = handoffTree,
                                    target = target,
                                    explicitResponsibleCustomerAction = true,
                                    go = go,
                                )
                                if (restarted) {
                                    // A successful restart closes the dialog; navigation is left
                                    // to `go` inside the model call.
                                    restartDialogOpen = false
                                } else {
                                    // On failure the dialog stays open and shows the reattach
                                    // message below the buttons.
                                    restartHandoffFailed = true
                                }
                            },
                        )
                    }
                    if (restartHandoffFailed) {
                        BodyText(stringResource(R.string.fl_reattach))
                    }
                    GhostButton(
                        stringResource(R.string.sh_control_back),
                        onClick = {
                            restartDialogOpen = false
                            model.discardDescribeCarry()
                        },
                    )
                }
            }
        }
}

/** Resource for bounded failure codes only; never a raw body or network text. */
internal fun finalJobLocationErrorResource(errorCode: String?): Int? = when (errorCode) {
    // Null, `room_unavailable` and `no_homes` give no card error; any unrecognised code falls back
    // to the generic save-error text. For example, `"timeout"` maps to `fl_location_save_error`.
    null -> null
    "stale_version",
    "idempotency_conflict",
    "precondition_failed",
    "location_superseded",
    -> R.string.fl_version_changed
    "room_unavailable" -> null
    "no_homes" -> null
    "homes_load_error",
    "household_mismatch",
    "request_context_unavailable",
    -> R.string.mf_state_error_body
    "rooms_load_error" -> R.string.fl_rooms_load_error
    "location_projection_unverified" -> R.string.fl_location_gate_pending
    else -> R.string.fl_location_save_error
}

/**
 * Several raw kinds map to one label, for example "master" and "master_bedroom"; null or unknown
 * kinds use the generic location label.
 */
@Composable
private fun finalRoomKindLabel(kind: String?): String = stringResource(
    when (kind) {
        "living" -> R.string.fr_room_living
        "majlis" -> R.string.fr_room_majlis
        "master", "master_bedroom" -> R.string.fr_room_master
        "kitchen" -> R.string.fr_room_kitchen
        "office" -> R.string.fr_room_office
        "maid_room", "maid" -> R.string.fr_room_maid
        "guest_room", "guest" -> R.string.fr_room_guest
        "kids", "kids_room" -> R.string.fr_room_kids
        "outside_majlis", "outer_majlis" -> R.string.fr_room_outer_majlis
        "pool_area" -> R.string.fl_place_pool_area
        "garden" -> R.string.fl_place_garden
        "laundry" -> R.string.fl_place_laundry
        "roof" -> R.string.fl_place_roof
        else -> R.string.fl_location
    },
)

/** Glyph for a standard-place or room key — presentation only, no data. */
fun locationIcon(key: String, roomKind: String?): IconName {
    // Keys starting with `room:` are looked up by room kind, so a room of kind "garden" gets the
    // palm icon and a room with a null kind gets the house icon; other keys are matched as they
    // are.
    val name = if (key.startsWith("room:")) roomKind else key
    return when (name) {
        "driveway" -> IconName.truck
        "roof" -> IconName.building
        "yard", "garden" -> IconName.palm
        "pool_area" -> IconName.waves
        "boundary_wall" -> IconName.brick
        "outside_house" -> IconName.building
        "not_sure" -> IconName.help
        else -> IconName.house
    }
}

/** Whether a new reveal token still has to scroll the location card into view. */
internal fun finalLocationRevealPending(token: Long, shown: Long, matches: Boolean): Boolean =
    matches && token > 0L && token != shown
