/*
 * Keeps place-editor work from landing on stale state. suggestPlaceLocation looks up a location
 * suggestion for a confirmed pin and merges it into the location fields only while its ticket
 * still fits the live pin and scope. requestHousehold fetches the household inside a request
 * context, but only after stillCurrent confirms that every value captured when the load began
 * still holds.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.model.Household
import om.tikram.app.feature.places.MapPin

internal suspend fun suggestPlaceLocation(
  mapContext: Context,
  confirmedPin: MapPin,
  ticket: PlacePinSuggestionTicket,
  currentLocationScope: () -> PlacePinSuggestionScope,
  model: FlowModel,
  pinState: MutableState<MapPin?>,
  locationFieldsState: MutableState<PlaceLocationFields>,
) {
  try {
    val result =
      OmanLocationCatalogCache.suggest(
        mapContext.applicationContext,
        confirmedPin,
      ) { model.language }
    // A lookup that finishes after the language changes, or after the pin or scope has moved on,
    // is dropped, so late results never overwrite newer fields.
    if (result.language == ticket.scope.language &&
      placePinSuggestionCurrent(
        ticket,
        pinState.value,
        currentLocationScope(),
      )
    ) {
      locationFieldsState.value =
        applyPlaceLocationSuggestion(
          locationFieldsState.value,
          result.suggestion,
        )
    }
  } catch (cause: CancellationException) {
    // Rethrown so that coroutine cancellation still propagates rather than being swallowed by the
    // catch below.
    throw cause
  } catch (_: Exception) {
    // A failed wilayat lookup leaves the location fields unchanged.
  }
}

private suspend fun FlowModel.requestHousehold(
  contextKey: String,
  account: String?,
  authGeneration: Long,
  householdId: String?,
  capturedSelectionVersion: Long,
  homeId: String,
  capturedRequest: Int,
  editingId: MutableState<String?>,
  publicProjectionRequest: MutableState<Int>,
): Household =
  backend.ask.withRequestContext(contextKey) {
    // Checked inside the request context right before the call, so a sign-out, an account switch
    // or a newer load aborts with AuthIdentityChangedException.
    if (!stillCurrent(
        account,
        authGeneration,
        contextKey,
        householdId,
        capturedSelectionVersion,
        homeId,
        capturedRequest,
        editingId,
        publicProjectionRequest,
      )
    ) {
      throw AuthIdentityChangedException()
    }
    backend.home.household()
  }

/**
 * Whether a public pin load begun under these values may still ask for the household: the same
 * verified account, generation, context, household and selection, the same place in the editor
 * and no newer load asked for since.
 */
private fun FlowModel.stillCurrent(
  account: String?,
  authGeneration: Long,
  contextKey: String,
  householdId: String?,
  capturedSelectionVersion: Long,
  homeId: String,
  capturedRequest: Int,
  editingId: MutableState<String?>,
  publicProjectionRequest: MutableState<Int>,
): Boolean {
  val session = backend.session.state.value
  val active = backend.contexts.active.value
  // A null account fails here even when the verified id is also null.
  return session.signedIn &&
    account != null &&
    session.verifiedUserId == account &&
    session.authGeneration == authGeneration &&
    active?.key == contextKey &&
    active.householdId == householdId &&
    backend.contexts.selectionVersion == capturedSelectionVersion &&
    editingId.value == homeId &&
    publicProjectionRequest.value == capturedRequest
}
