/*
 * Builds the My Home route by reading the active context, session, household and active jobs from
 * the backend, then turning them into a load state, role-gated places, person lines and request
 * cards for MyHomeScreen. Taps go back to the model or to navigation, depending on whether the
 * surface is staff. A saveable home id links the screen to a second step. Tapping a map sets the
 * id and opens MapPickerDialog, and a picked pin clears the id and asks the model to move that
 * home's pin. The helpers below localize addresses, person roles and staff request statuses.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import om.tikram.app.R
import om.tikram.app.data.model.Job
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.BottomNav
import om.tikram.app.design.NavTab
import om.tikram.app.feature.home.HomePerson
import om.tikram.app.feature.home.HomePlace
import om.tikram.app.feature.home.MyHomeLoad
import om.tikram.app.feature.home.MyHomePerson
import om.tikram.app.feature.home.MyHomePlace
import om.tikram.app.feature.home.MyHomeScreen
import om.tikram.app.feature.home.MyHomeUiState
import om.tikram.app.feature.home.RequestCard
import om.tikram.app.feature.home.homeAddressLine
import om.tikram.app.feature.home.peopleOf
import om.tikram.app.feature.home.photoForHomePerson
import om.tikram.app.feature.home.placesOf
import om.tikram.app.feature.home.requestsOfHome
import om.tikram.app.feature.onboarding.wilayatOptions
import om.tikram.app.feature.places.MapLibrePlaceMap
import om.tikram.app.feature.places.MapPickerDialog
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.validPin
import om.tikram.app.feature.roles.RoleNavBar
import om.tikram.app.navigation.RoleNav

/**
 * My Home: the household's places, people and open requests, with an inline
 * map dialog for moving a home's pin.
 */
@Composable
fun MyHomeRoute(model: FlowModel, go: (String) -> Unit, root: (String) -> Unit, nav: RoleNav) {
    PreloadOmanLocationCatalogs()
    // When no local flow back handler is provided, back returns to the model's home route. The
    // lambda is remembered with model and root so it is not rebuilt on every recomposition.
    val back = localFlowBack.current ?: remember(model, root) { { root(model.homeRoute()) } }
    val conversationActions = myHomeConversationActions(model, go)
    // — Read from the backend: the household, its places and people.
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val ownProfilePhoto = rememberOwnProfilePhoto(model)
    val photoOwner = verifiedPhotoOwner(session)
    val listScope = activeListScope(session, active)
    // The household read also takes model.reloadTick. The request read below takes only the scope.
    val householdRaw by rememberScopedLoad(listScope, model.reloadTick) { model.backend.home.household() }
    val requestsRaw by rememberScopedRemote(listScope) {
        model.backend.home.activeJobs()
    }
    // Pull-to-refresh retries the model's reads.
    val (homeRefreshing, homeOnRefresh) = rememberRequestRefresh(model::retry)
    val role = model.activeHouseholdRole()
    val surface = surfaceOf(active, role)
    val isStaff = surface == Surface.Staff
    val household = householdRaw.valueOrNull
    // This uses the same owner-or-member rule as myHomeMapPin. Guests, staff and a null role
    // cannot move a pin.
    val canViewHomePin = role == HouseholdRole.Owner || role == HouseholdRole.Member
    // Only owners and members get map pins.
    val places = placesOf(household).map { place -> place.copy(pin = myHomeMapPin(place.pin, role)) }
    // The home screen only shows requests for this household's places.
    val placeIds = places.map { it.id }.toSet()
    // requests stays null until the job list has a value, so an unloaded list is kept apart from a
    // loaded empty one.
    val jobList = requestsRaw.valueOrNull
    val requests = jobList?.let { all ->
        requestsOfHome(openRequests(all), placeIds).map { job ->
            key(job.id) {
                // key(job.id) ties each card's composition, including its stringResource calls, to
                // its job when the list changes order. The title falls back from the trimmed title
                // to the trimmed reference, then to a generic label. For example, a title of "  "
                // with a reference of " R-12 " gives "R-12".
                RequestCard(
                    id = job.id,
                    title = job.title?.trim()?.takeIf(String::isNotBlank)
                        ?: job.reference?.trim()?.takeIf(String::isNotBlank)
                        ?: stringResource(R.string.hm_active_job),
                    state = if (isStaff) staffRequestLine(job) else requestLine(model, job),
                    category = jobCategory(job),
                )
            }
        }
    }
    // Any household value wins, so a failed refresh over earlier data still counts as Ready and is
    // flagged stale below. A failure with no data is Offline when isOffline matches its error,
    // otherwise Error. Anything else is Loading.
    val load = when {
        household != null -> MyHomeLoad.Ready
        householdRaw is Remote.Failed && isOffline((householdRaw as Remote.Failed<*>).error) -> MyHomeLoad.Offline
        householdRaw is Remote.Failed -> MyHomeLoad.Error
        else -> MyHomeLoad.Loading
    }
    val homeName = stringResource(R.string.ob10_my_home)
    val mapContext = LocalContext.current
    val isPreviewMode = LocalInspectionMode.current
    // the single home id whose inline map dialog is open — null when closed.
    var pickerForHomeId: String? by rememberSaveable { mutableStateOf<String?>(null) }
    // Request cards are passed only when the load is Ready, so they never show beside a loading,
    // offline or error state.
    MyHomeScreen(
        state = MyHomeUiState(
            load = load,
            stale = householdRaw is Remote.Failed && household != null,
            places = localizedMyHomePlaces(places, homeName),
            people = peopleOf(household?.members ?: emptyList()).map { p ->
                MyHomePerson(
                    id = p.id,
                    name = p.name,
                    line = personLine(p),
                    photo = photoForHomePerson(ownProfilePhoto, p.userId, photoOwner?.userId),
                )
            },
            requests = if (load == MyHomeLoad.Ready) requests else null,
            canMovePin = canViewHomePin,
        ),
        onBack = back,
        onRequest = { id ->
            if (isStaff) {
                // A staff tap ignores the request id and goes to the staff home route.
                nav.root("rn-home-staff")
            } else openRequest(model, jobList ?: emptyList(), id, go)
        },
        onRetry = { model.retry() },
        refreshing = homeRefreshing,
        onRefresh = homeOnRefresh,
        onPhoto = conversationActions.onPhoto,
        onType = conversationActions.onType,
        onMic = conversationActions.onMic,
        mic = rememberMicUi(model),
        // Opens the inline map dialog for that home.
        onMovePin = { id -> pickerForHomeId = id },
        // Adding a household entry is only offered where the context and role allow it.
        onAddHousehold = if (canAddHouseholdEntry(active?.kind, role)) {
            { nav.go("rn-household") }
        } else null,
        // A pinned home shows its map, which opens the dialog on tap; previews skip the map.
        map = { place, m ->
            val pin = if (isPreviewMode) null else place.pin
            if (pin != null) {
                // In preview mode the pin is forced to null, so no map view is created. A tap on
                // the map stores this place's id, which opens the dialog below.
                MapLibrePlaceMap(pin.lat, pin.lng, null, m, mapContext, false) { pickerForHomeId = place.id }
            }
        },
        bar = {
            if (isStaff) {
                RoleNavBar(staffTabs(), 1, { i ->
                    onStaffTab(model, nav, i, from = "by-home")
                })
            } else {
                // Opening the Jobs tab marks jobs as seen before switching. hasUnread comes from
                // the whole active job list, not only the requests filtered to this household's
                // places.
                BottomNav(NavTab.Bayti, { tab ->
                    if (tab == NavTab.Jobs) model.live.jobsSeen()
                    model.openTab(tab, go, root)
                }, hasUnread = !jobList.isNullOrEmpty())
            }
        },
    )

    // The map dialog for the opened home. A wilayat suggestion is only resolved
    // when that home has no area yet.
    val openedHome = pickerForHomeId
        ?.let { openedHomeId -> places.find { it.id == openedHomeId } }
    // The id is looked up among the shown places. If that home is no longer listed, no dialog
    // appears, although the saved id stays set.
    if (openedHome != null) {
        // The raw household home record, which may be null, is passed to the move call and decides
        // whether a wilayat suggestion is offered.
        val openedHomeRecord = household?.homes?.find { it.id == openedHome.id }
        MapPickerDialog(
            start = openedHome.pin,
            locate = false,
            onPicked = { correctedPin ->
                pickerForHomeId = null
                model.moveHomePinWithWilayat(
                    placeId = openedHome.id,
                    pin = correctedPin,
                    home = openedHomeRecord,
                    suggestionResolver = if (openedHomeRecord != null && openedHomeRecord.area.isNullOrBlank()) {
                        {
                            // The suggestion uses the application context and reads the model's
                            // language only when it is resolved.
                            OmanLocationCatalogCache.suggest(
                                mapContext.applicationContext,
                                correctedPin,
                                currentLanguage = { model.language },
                            )
                        }
                    } else {
                        null
                    },
                )
            },
            onCancel = { pickerForHomeId = null },
        )
    }
}

/**
 * A blank saved wilayat becomes null. Codes match case-insensitively, so a saved "muscat" matches
 * an option coded "MUSCAT" and shows that option's label. Text matching no code is shown as saved.
 */
@Composable
fun localizedHomeAddress(place: HomePlace): String? {
    val savedWilayah = place.wilayat?.trim()?.takeIf(String::isNotBlank)
    // A known wilayat code is localized; any other text remains untouched.
    val displayWilayah = savedWilayah
        ?.let { code -> wilayatOptions.firstOrNull { option -> option.code.equals(code, ignoreCase = true) } }
        ?.let { option -> stringResource(option.label) }
        ?: savedWilayah
    return homeAddressLine(place.area, displayWilayah, place.landmark)
}

/**
 * Each of the three actions opens the ask composer from home. Only the photo action asks for the
 * camera intent, and typing and the mic open it the same way.
 */
fun myHomeConversationActions(
    model: FlowModel,
    go: (String) -> Unit,
): MyHomeConversationActions =
    MyHomeConversationActions(
        onPhoto = { model.openAskFromHome(go, composer = true, cameraIntent = true) },
        onType = { model.openAskFromHome(go, composer = true) },
        onMic = { model.openAskFromHome(go, composer = true) },
    )

/**
 * The pin is kept only for an owner or member with coordinates that pass validPin. Any other role,
 * or a null role, gets null.
 */
fun myHomeMapPin(pin: MapPin?, role: HouseholdRole?): MapPin? =
    pin?.takeIf { (role == HouseholdRole.Owner || role == HouseholdRole.Member) && validPin(it.lat, it.lng) }

/**
 * A place without a name takes the fallback label. The pin is passed through unchanged because
 * MyHomeRoute has already gated it.
 */
@Composable
private fun localizedMyHomePlaces(
    places: List<HomePlace>,
    fallbackName: String,
): List<MyHomePlace> = places.map { place ->
    MyHomePlace(
        id = place.id,
        name = place.name ?: fallbackName,
        address = localizedHomeAddress(place),
        pinSet = place.pinSet,
        pin = place.pin,
    )
}

/** The person's role label, paired with their relationship when one is set. */
@Composable
private fun personLine(p: HomePerson): String {
    // A role string not in the list, or a null role, falls back to the member label.
    val role = stringResource(
        when (p.role) {
            "owner" -> R.string.rn_role_home_owner
            "guest" -> R.string.rn_role_guest
            "staff" -> R.string.rn_role_staff
            else -> R.string.rn_role_member
        },
    )
    // A null or blank relation leaves only the role. Otherwise rn_pair formats the role together
    // with the relation.
    return p.relation?.takeIf(String::isNotBlank)?.let { rel -> stringResource(R.string.rn_pair, role, rel) } ?: role
}

/**
 * The staff crew's status line for a request; the customer-facing line is
 * [requestLine].
 */
@Composable
private fun staffRequestLine(j: Job): String = stringResource(
    if (jobOnHold(j.frozenReason)) {
        // A hold reason overrides the status. The statuses below collapse into fewer labels, for
        // example parts_pending, diagnosing and change_order_pending all read as in progress. Any
        // unlisted status reads as requested.
        R.string.job_on_hold
    } else
        when (j.status) {
            "parts_pending" -> R.string.rn_pearl_in_progress
            "assigned" -> R.string.rn_pearl_confirmed
            "change_order_pending" -> R.string.rn_pearl_in_progress
            "en_route" -> R.string.rn_pearl_on_the_way
            "arrived" -> R.string.rn_pearl_arrived
            "work_done" -> R.string.rn_pearl_done
            "in_progress" -> R.string.rn_pearl_in_progress
            "diagnosing" -> R.string.rn_pearl_in_progress
            "booked" -> R.string.rn_pearl_confirmed
            "completed" -> R.string.rn_pearl_done
            "closed" -> R.string.rn_pearl_done
            else -> R.string.rn_pearl_requested
        },
)
