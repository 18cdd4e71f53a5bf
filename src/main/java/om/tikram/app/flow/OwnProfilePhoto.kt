/*
 * Loads the signed-in user's own profile photo from a local store and returns it as a Compose
 * image. The composable derives a verified owner from the session and creates the photo store
 * once, saving it on the model. When the owner key changes, it starts a numbered read that
 * migrates legacy data and decodes the photo off the main thread. The result goes back to the
 * model, and the image is returned only while the model's owner key matches the current owner.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import om.tikram.app.data.repo.SessionState
import om.tikram.app.media.AvatarPhoto
import om.tikram.app.media.ProfilePhotoStore

@Composable
fun rememberOwnProfilePhoto(model: FlowModel): ImageBitmap? {
    val context = LocalContext.current.applicationContext
    val inspecting = LocalInspectionMode.current
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val owner = verifiedPhotoOwner(session)
    val photoStore = remember(model) {
        model.profilePhoto ?: ProfilePhotoStore.from(context).also { model.profilePhoto = it }
    }
    // Keyed on owner?.cacheKey, so signing out or switching accounts restarts the effect and
    // cancels any read still running.
    LaunchedEffect(model, photoStore, inspecting, owner?.cacheKey) {
        // Runs before the early returns, so the model learns of every key change, including a null
        // key after sign-out.
        val generation = model.beginOwnProfilePhotoRead(owner?.cacheKey)
        val verifiedOwner = owner ?: return@LaunchedEffect
        // Inspection mode never touches disk, and an image that is already loaded is not read
        // again.
        if (inspecting || model.ownProfilePhotoImageLoaded) return@LaunchedEffect
        val decoded = withContext(Dispatchers.IO) {
            // Lets the store abort if the signed-in owner changes while reading.
            val ownerStillVisible = {
                isSameVerifiedPhotoOwner(model.backend.session.state.value, verifiedOwner)
            }
            photoStore.migrateLegacy(verifiedOwner.userId, ownerStillVisible)
            // A missing photo or a decode that yields null both leave decoded as null.
            photoStore.read(verifiedOwner.userId, ownerStillVisible)?.let(AvatarPhoto::decode)?.asImageBitmap()
        }
        model.finishOwnProfilePhotoRead(generation, verifiedOwner, decoded)
    }
    val ownImage = model.ownProfilePhotoImage
    return if (owner != null && model.ownProfilePhotoOwnerKey == owner.cacheKey) {
        ownImage
    } else {
        null
    }
}

/**
 * Requires a non-empty trimmed verified id, a signed-in session and a loaded profile whose id
 * matches it; e.g. " u1 " trims to "u1", and me.id must be "u1".
 */
internal fun verifiedPhotoOwner(state: SessionState): VerifiedPhotoOwner? {
    val userId = state.verifiedUserId?.trim().orEmpty()
    if (userId.isEmpty()) return null
    if (!state.signedIn || state.me?.id != userId) return null
    return VerifiedPhotoOwner(userId = userId, authGeneration = state.authGeneration)
}

/**
 * Re-derives the owner from the current session and compares it with ==; the store calls this
 * mid-read to stop once the session moves on.
 */
internal fun isSameVerifiedPhotoOwner(
    state: SessionState,
    expected: VerifiedPhotoOwner,
): Boolean = verifiedPhotoOwner(state) == expected
