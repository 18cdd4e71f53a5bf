/*
 * Renders one technician screen, picked by its string id, with sample state for the given language
 * and empty handlers; sids lists the ids this handles.
 */
package om.tikram.app.navigation

import androidx.compose.runtime.Composable
import om.tikram.app.feature.roles.TechJobScreen
import om.tikram.app.feature.roles.TechTodayScreen
import om.tikram.app.fixtures.TechSample

/**
 * Tech frames: renders each technician screen listed in [sids] with sample state.
 * Handlers are no-op.
 */
object TechFrames {
    /**
     * Each id here matches a branch in frame.
     */
    val sids: List<String> = listOf(
        "rn-tech-today",
        "rn-tech-job"
    )

    @Composable
    fun frame(sid: String, language: String) {
        val noop = {}
        // An unknown sid matches no branch and has no else, so nothing is composed.
        when (sid) {
            "rn-tech-today" -> TechTodayScreen(
                state = TechSample.today(language),
                onToggleDuty = noop, onOpenJob = noop,
                onAcceptOffer = { }, onDeclineOffer = noop,
                onMarkRead = { }
            )
            "rn-tech-job" -> TechJobScreen(
                state = TechSample.job(language),
                onSuggestChange = noop, onRequestFinish = noop, onAddNote = noop
            )
        }
    }
}
