package om.tikram.app.feature.roles

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import om.tikram.app.R
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.Notice
import om.tikram.app.flow.isSameVerifiedPhotoOwner
import om.tikram.app.flow.rememberOwnProfilePhoto
import om.tikram.app.flow.verifiedPhotoOwner
import om.tikram.app.media.PixelSquare
import om.tikram.app.media.ProfilePhotoStore

/**
 * The own profile photo for the Me screen and a way to change it: [content] gets the photo and an
 * action that opens the image picker. The picked image is cut to its centred square and stored
 * for the verified owner who picked it; another account signed in meanwhile gets nothing.
 */
@Composable
fun MePhoto(model: FlowModel, content: @Composable (ImageBitmap?, () -> Unit) -> Unit) {
    val context = LocalContext.current.applicationContext
    val photo = rememberOwnProfilePhoto(model)
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val owner = verifiedPhotoOwner(model.backend.session.state.value)
        if (uri == null || owner == null) return@rememberLauncherForActivityResult
        scope.launch {
            val store = model.profilePhoto ?: ProfilePhotoStore.from(context).also { model.profilePhoto = it }
            val stored = withContext(Dispatchers.IO) {
                // Null is over the size limit; empty could not be read.
                val bytes = readPickedBytes(context, uri) ?: return@withContext R.string.rn_me_photo_too_big
                val bitmap = bytes.takeIf { it.isNotEmpty() }?.let(::decodeAvatarJpeg)
                    ?: return@withContext R.string.rn_me_photo_unreadable
                val side = min(bitmap.width, bitmap.height)
                val square = PixelSquare((bitmap.width - side) / 2, (bitmap.height - side) / 2, side)
                val jpeg = encodeAvatarJpeg(bitmap, square) ?: return@withContext R.string.rn_me_photo_unreadable
                if (!writeProfilePhoto(jpeg, store, owner, model)) return@withContext null
                decodeAvatarJpeg(jpeg)
            }
            when (stored) {
                is Int -> model.notice = Notice(stored)
                is android.graphics.Bitmap -> if (isSameVerifiedPhotoOwner(model.backend.session.state.value, owner)) {
                    model.finishOwnProfilePhotoRead(model.beginOwnProfilePhotoRead(owner.cacheKey), owner, stored.asImageBitmap())
                }
            }
        }
    }
    content(photo) { picker.launch("image/*") }
}
