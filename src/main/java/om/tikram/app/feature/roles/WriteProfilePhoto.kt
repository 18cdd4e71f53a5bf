package om.tikram.app.feature.roles

import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.VerifiedPhotoOwner
import om.tikram.app.flow.isSameVerifiedPhotoOwner
import om.tikram.app.media.ProfilePhotoStore

/**
 * Writes the JPEG bytes to the photo store under the owner's user id and reports success.
 * Empty bytes mean there is nothing to store, so the result is false.
 */
fun writeProfilePhoto(
    jpeg: ByteArray,
    store: ProfilePhotoStore,
    owner: VerifiedPhotoOwner,
    model: FlowModel,
): Boolean {
    if (jpeg.isEmpty()) return false
    // The check is passed as a lambda, so the session state is read whenever the store calls it,
    // not here before the write.
    return store.write(owner.userId, jpeg) {
        // The write only goes ahead while the current session still belongs to the same verified owner.
        isSameVerifiedPhotoOwner(model.backend.session.state.value, owner)
    }
}
