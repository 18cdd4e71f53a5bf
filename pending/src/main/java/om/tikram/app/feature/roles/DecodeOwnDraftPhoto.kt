package om.tikram.app.feature.roles

import android.graphics.Bitmap
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.VerifiedPhotoOwner
import om.tikram.app.flow.isSameVerifiedPhotoOwner
import om.tikram.app.media.AvatarPhoto
import om.tikram.app.media.ProfilePhotoStore

/**
 * The user's own staged avatar draft, decoded for preview.
 *
 * Owner-bound: the store is handed a check that the CURRENT session is still
 * the account in `ownerSession`, so after a sign-out or account switch another
 * account's draft isn't returned.
 */
fun decodeOwnDraftPhoto(store: ProfilePhotoStore, ownerSession: VerifiedPhotoOwner, model: FlowModel): Bitmap? =
    store.readDraft(ownerSession.userId) {
        // The lambda checks the session at the moment the store calls it, not when this function
        // was entered, so a later account switch still counts.
        isSameVerifiedPhotoOwner(model.backend.session.state.value, ownerSession)
    }?.let(AvatarPhoto::decode)
