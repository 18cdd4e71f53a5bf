/*
 * Holds the editing rules and map-pin edit state for the places screen, then hosts the route for
 * the current user and household. The editable check needs a verified customer and an allowed
 * role, plus current authority when a household already exists. Edit state starts from the home's
 * saved coordinates with the map open, and cancelling or choosing a pin closes it.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.data.model.Home
import om.tikram.app.feature.places.MapPin

/**
 * A null role counts as editable, as do Owner and Member; any other role does not.
 */
fun placesEditable(role: HouseholdRole?) = role == null || role == HouseholdRole.Owner || role == HouseholdRole.Member

/**
 * Example: a verified Member with an existing household but no current authority gets false.
 */
fun placesUiEditable(
    role: HouseholdRole?,
    hasExistingHousehold: Boolean,
    verifiedCurrentCustomer: Boolean,
    currentHouseholdAuthority: Boolean,
): Boolean = verifiedCurrentCustomer && placesEditable(role) && (!hasExistingHousehold || currentHouseholdAuthority)

/**
 * A pin exists only when both lat and lng are non-null; otherwise editing starts with a null pin.
 */
fun beginPlacesEdit(home: Home): PlacesEditMapState =
    PlacesEditMapState(
        pin = home.lat?.let { lat -> home.lng?.let { lng -> MapPin(lat, lng, home.pinAccuracyM) } },
        picking = MapPick.Map
    )

/**
 * Keeps the pin and its changed flag untouched, so cancelling discards nothing already chosen.
 */
fun cancelPlacesEditMap(state: PlacesEditMapState) = state.copy(
    picking = MapPick.Closed
)

/**
 * Picking a pin also marks the pin as changed.
 */
fun choosePlacesEditMapPin(state: PlacesEditMapState, pin: MapPin) = state.copy(
    pin = pin, pinChanged = true, picking = MapPick.Closed
)

@Composable
fun PlacesRoute(model: FlowModel, back: () -> Unit, addOpen: Boolean = false) {
    PreloadOmanLocationCatalogs()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    // Recreate the route's state whenever the signed-in user or the active household context changes.
    key(
        session.verifiedUserId,
        session.userId,
        session.authGeneration,
        active?.key,
        active?.householdId,
        model.backend.contexts.selectionVersion
    ) { PlacesRouteForContext(model, back, addOpen) }
}
