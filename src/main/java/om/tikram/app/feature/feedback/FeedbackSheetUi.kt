package om.tikram.app.feature.feedback

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Immutable snapshot of the feedback sheet, so a change means a new instance. Only technicalOpen
 * has a default; every other field must be supplied when constructing it.
 */
data class FeedbackSheetUi(
    /** The feedback text the user is composing. */
    val text: String,
    /** Decoded preview of the attached screenshot; null when none. */
    val screenshot: ImageBitmap?,
    /** State of the screenshot tile. */
    val screenshotState: ScreenshotState,
    /** Whether the activity steps are included. */
    val includeActivity: Boolean,
    /** Numbered activity steps. */
    val steps: List<String>,
    /** Payload text shown under the "What we send" disclosure. */
    val whatWeSend: String,
    /** Whether the "What we send" sub-disclosure is expanded. */
    val whatWeSendOpen: Boolean,
    /** Whether the technical block is expanded; collapsed by default. */
    val technicalOpen: Boolean = false,
    /** Lifecycle of the sheet UI. */
    val stage: SheetStage,
    /** Which surface opened the sheet. */
    val trigger: String,
)
