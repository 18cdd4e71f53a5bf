/*
 * Draws fixed preview frames of the attachment sheets layered over the Ask screen, picking one by
 * string id in frame. Ask supplies the backdrop from resource strings, and AttachmentContent
 * supplies the composer sheet with zero or one attachment. All callbacks are no-ops, so nothing in
 * a frame responds to input.
 */
package om.tikram.app.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import om.tikram.app.R
import om.tikram.app.feature.ask.AttachChooserSheet
import om.tikram.app.feature.ask.AttachmentUi
import om.tikram.app.feature.ask.ComposerSheetContent
import om.tikram.app.feature.ask.DescribeScreen
import om.tikram.app.feature.ask.DescribeUiState

/** Debug frames of the attachment sheets, drawn over the Ask screen. */
object AttachFrames {
    /**
     * These ids are matched in frame; any other id falls to the else branch and draws the composer
     * with no attachment.
     */
    const val CHOOSER = "ak-attach-chooser"
    const val COMPOSER_PHOTO = "ak-composer-photo"
    const val COMPOSER_VIDEO = "ak-composer-video"

    /**
     * Holds exactly the three ids that frame handles by name, in the order declared above.
     */
    val sids = listOf(CHOOSER, COMPOSER_PHOTO, COMPOSER_VIDEO)

    @Composable
    fun frame(sid: String, language: String) {
        // One shared empty callback for every sheet handler in this frame, so taps on the sheets
        // do nothing.
        val noop = {}
        // Ask behind, sheet over — one composition owns both.
        Box(Modifier.fillMaxSize()) {
            Ask()
            when (sid) {
                // The chooser frame first draws an empty composer and then the chooser sheet,
                // which sits above it because later children of a Box are drawn on top.
                CHOOSER -> {
                    AttachmentContent(null)
                    AttachChooserSheet(onPhoto = noop, onVideo = noop, onFile = noop, onDismiss = noop)
                }
                // The photo attachment carries only a label and sets no rightMeta, unlike the
                // video case below.
                COMPOSER_PHOTO -> AttachmentContent(
                    AttachmentUi(isVideo = false, label = stringResource(R.string.flow_photo_attached)),
                )
                // The video case builds rightMeta by prepending a fixed duration to the formatted
                // size, e.g. "0:12 · " followed by flow_attach_mb filled with "8.4".
                COMPOSER_VIDEO -> AttachmentContent(
                    AttachmentUi(
                        isVideo = true,
                        label = stringResource(R.string.flow_video_attached),
                        rightMeta = "0:12 · " + stringResource(R.string.flow_attach_mb, "8.4"),
                    ),
                )
                else -> AttachmentContent(null)
            }
        }
    }

    @Composable
    private fun Ask() {
        val noop = {}
        // Only the greeting and placeholder are set here, both read from resources for the current
        // locale.
        val state = DescribeUiState(
            greeting = stringResource(R.string.akd_hello),
            placeholder = stringResource(R.string.akd_field),
        )
        DescribeScreen(
            state = state,
            onBack = noop, onSend = noop, onRemove = {},
            onFundLimit = noop, onBalance = noop, onSpend = noop,
        )
    }

    @Composable
    private fun AttachmentContent(attachment: AttachmentUi?) {
        // listOfNotNull turns a null attachment into an empty list, so a null argument draws the
        // composer with empty text and no attachments.
        ComposerSheetContent(
            text = "",
            onTextChange = {},
            attachments = listOfNotNull(attachment),
            onRemoveAt = {},
            onPickPhoto = {}, onPickVideo = {}, onPickFile = {},
        )
    }
}
