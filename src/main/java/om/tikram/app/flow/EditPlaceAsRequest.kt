/*
 * Builds the deferred save for editing a saved place. Inside the request context, it confirms the
 * write scope is still current. It can then re-read the household to confirm that the public pin
 * projection the editor started from is unchanged. Finally, it sends a patch of trimmed fields,
 * where the kind picks which type-specific fields are filled. A failed check throws before the
 * update call, so nothing is written.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomePatchIn
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.PublicPinEditorProjection
import om.tikram.app.feature.places.PublicPinEditorScope
import om.tikram.app.feature.places.PublicPinSaveChoice
import om.tikram.app.feature.places.SavedPlaceKind
import om.tikram.app.feature.places.publicPinEditorProjection

/**
 * The arguments are only captured here; the checks and network calls happen when the returned
 * lambda runs.
 */
internal fun FlowModel.editPlaceAsRequest(
    requestContextKey: String,
    publicProjectionCheck: Boolean,
    homeId: String,
    origin: String,
    expectedPublicProjection: PublicPinEditorProjection?,
    publicPinChoice: PublicPinSaveChoice,
    area: String,
    address: String,
    building: String,
    flat: String,
    homeType: String?,
    wilayat: String?,
    businessName: String?,
    businessType: String?,
    access: String,
    pinChanged: Boolean,
    replacementPin: MapPin?,
    name: String,
    kind: String,
    epoch: Int,
    account: String,
    authGeneration: Long,
    savedHomesAuthority: SavedHomesAuthority,
    expectedPublicScope: PublicPinEditorScope?,
    editorStillCurrent: () -> Boolean,
): suspend () -> Home = {
    backend.ask.withRequestContext(requestContextKey) {
        // This first scope check guards both the household read and the update against a session
        // or editor that changed after the lambda was built.
        currentWriteScope(
            epoch,
            account,
            origin,
            authGeneration,
            requestContextKey,
            savedHomesAuthority,
            expectedPublicScope,
            homeId,
            editorStillCurrent,
        ).let { current -> if (!current) throw AuthIdentityChangedException() }
        if (publicProjectionCheck) {
            // Re-read the household and refuse to save if the public pin changed under the editor.
            val freshHousehold = backend.home.household()
            // The check is repeated after the suspending household fetch, because the identity or
            // editor may have changed while that fetch was in flight.
            currentWriteScope(
                epoch,
                account,
                origin,
                authGeneration,
                requestContextKey,
                savedHomesAuthority,
                expectedPublicScope,
                homeId,
                editorStillCurrent,
            ).let { current -> if (!current) throw AuthIdentityChangedException() }
            // The fresh household is used only if its id equals origin. A different household, or
            // one with no matching home, makes the projection be computed from null, and readOnly
            // follows the current active role.
            val freshProjection = publicPinEditorProjection(
                freshHousehold
                    ?.takeIf { saved -> saved.id == origin }
                    ?.homes
                    ?.firstOrNull { saved -> saved.id == homeId },
                selectedHomeId = homeId,
                selectedHouseholdId = origin,
                activeHouseholdId = origin,
                readOnly = !placesEditable(activeHouseholdRole()),
            )
            // Any difference from the snapshot the editor was opened with aborts the save with
            // this dedicated exception.
            if (freshProjection != expectedPublicProjection) throw FlowModel.PublicPinSnapshotChangedException()
        }
        // A Set choice sends its pin's coordinates, and a Reset choice sends publicReset as true.
        // Otherwise these fields stay null, and the new lat, lng and accuracy are filled only when
        // pinChanged is true.
        val publicSet = publicPinChoice as? PublicPinSaveChoice.Set
        val publicReset = publicPinChoice is PublicPinSaveChoice.Reset
        backend.home.updateHome(
            homeId,
            HomePatchIn(
                label = name,
                type = homeType.takeIf { kind == SavedPlaceKind.Home.wireValue },
                wilayat = wilayat?.trim(),
                area = area.trim(),
                landmark = access.trim(),
                buildingNo = building.trim(),
                addressLine = address.trim(),
                flatNo = flat.trim(),
                kind = kind,
                businessName = businessName?.trim()?.takeIf { kind == SavedPlaceKind.Business.wireValue },
                businessType = businessType.takeIf { kind == SavedPlaceKind.Business.wireValue },
                publicLat = publicSet?.pin?.lat,
                publicLng = publicSet?.pin?.lng,
                publicReset = true.takeIf { publicReset },
                lat = replacementPin?.lat.takeIf { pinChanged },
                lng = replacementPin?.lng.takeIf { pinChanged },
                pinAccuracyM = replacementPin?.accuracyM.takeIf { pinChanged },
            ),
            householdId = origin,
        )
    }
}
