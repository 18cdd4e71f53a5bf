package om.tikram.app.navigation

import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.describeEntryAbandonedOnRoute
import om.tikram.app.navigation.MainFlow.ARRIVAL
import om.tikram.app.navigation.MainFlow.DESCRIBE
import om.tikram.app.navigation.MainFlow.SAFETY
import om.tikram.app.navigation.MainFlow.TRACKING
import om.tikram.app.navigation.MainFlow.UNDERSTAND
import om.tikram.app.navigation.MainFlow.WORKING

/**
 * Runs on a route change: cancels a describe entry the new route abandons, and closes the
 * composer with its draft and attachments once the route leaves the describe and tracking
 * screens, unless a describe entry is still required.
 */
internal fun applyRouteCleanup(route: String?, model: FlowModel) {
    // This runs first, so the check below reads describeEntryRequired as left after any cancel.
    if (describeEntryAbandonedOnRoute(route, model.describeEntryRequired, model.localSafetyHold)) {
        model.cancelDescribeEntry()
    }
    // A null route changes nothing. The describe and tracking routes keep the composer, its draft
    // and its attachments.
    if (route != null && route != DESCRIBE && route != UNDERSTAND && route != SAFETY
        && route != TRACKING && route != ARRIVAL && route != WORKING
        && !model.describeEntryRequired
    ) {
        // The draft is invalidated before the sheet closes and its attachments are dropped.
        model.invalidateComposerDraft()
        model.composerOpen = false
        model.composerSheetPinned = false
        model.composerAttachment = null
        model.composerExtraAttachments = emptyList()
    }
}
