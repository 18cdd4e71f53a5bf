package om.tikram.app.feature.roles

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls the notes field into view. */
internal suspend fun bringNotesIntoView(notesInView: BringIntoViewRequester) {
    // Suspends until the scroll completes or a newer request interrupts it.
    notesInView.bringIntoView()
}
