/*
 * Creates a saved place on the backend inside a request context named by the caller's key. The
 * caller's liveness check runs first, and a stale caller throws before anything is sent. Text
 * fields are trimmed, and blank ones become null. Business fields are sent only for the business
 * kind. A caller-owned flag records that a create was tried.
 */
package om.tikram.app.flow

import kotlin.jvm.internal.Ref
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeCreateIn
import om.tikram.app.data.model.Household
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.SavedPlaceKind

/**
 * The flag is a shared reference, so it stays true for the caller even when createPlace throws.
 */
internal suspend fun FlowModel.savePlaceWithRequestContext(
    requestContextKey: String,
    current: () -> Boolean,
    createAttempted: Ref.BooleanRef,
    wilayat: String?,
    businessName: String?,
    businessType: String?,
    area: String,
    address: String,
    building: String,
    flat: String,
    access: String,
    pin: MapPin?,
    first: Boolean,
    makeDefault: Boolean,
    name: String,
    homeType: String,
    lat: Double?,
    lng: Double?,
    kind: String,
    origin: String?,
    household: Household,
): Home = backend.ask.withRequestContext(requestContextKey) {
    // This check comes before the flag is set, so a stale caller leaves it false.
    if (!current()) throw AuthIdentityChangedException()
    // Marked before the create call so callers know a write may have reached the server.
    createAttempted.element = true
    // A business-kind place with businessName " Cafe " sends "Cafe". Any other kind sends null for
    // both business fields.
    backend.home.createPlace(
        HomeCreateIn(
            label = name,
            type = homeType,
            wilayat = wilayat?.trim()?.takeIf { it.isNotEmpty() },
            area = area.trim().takeIf { it.isNotEmpty() },
            lat = lat,
            lng = lng,
            pinAccuracyM = pin?.accuracyM,
            landmark = access.trim().takeIf { it.isNotEmpty() },
            buildingNo = building.trim().takeIf { it.isNotEmpty() },
            addressLine = address.trim().takeIf { it.isNotEmpty() },
            flatNo = flat.trim().takeIf { it.isNotEmpty() },
            isDefault = first || makeDefault,
            kind = kind,
            businessName = businessName?.trim()?.takeIf { it.isNotEmpty() && kind == SavedPlaceKind.Business.wireValue },
            businessType = businessType?.takeIf { kind == SavedPlaceKind.Business.wireValue },
        ),
        // Falls back to the given household when no origin is set.
        householdId = origin ?: household.id,
    )
}
