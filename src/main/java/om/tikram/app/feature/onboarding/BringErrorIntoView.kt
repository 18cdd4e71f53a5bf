package om.tikram.app.feature.onboarding

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls the error into view when there is one, outside inspection mode. */
internal suspend fun bringErrorIntoView(
    errorValue: String?,
    inspectionMode: Boolean,
    errorBringIntoView: BringIntoViewRequester,
) {
    // Inspection mode has no real layout to scroll, so the request is skipped.
    if (errorValue != null && !inspectionMode) {
        errorBringIntoView.bringIntoView()
    }
}
