package om.tikram.app.feature.care

import om.tikram.app.data.session.LocalStore

class CareDelivery(
    private val store: LocalStore,
    // Runs right before each post attempt. No-op by default.
    private val beforePost: () -> Unit = {},
) {
    // One delivery pass: each due task is judged, posted and stamped on its
    // own. A task is only marked notified when the post actually ran, which
    // happens only while the home judged here is still the stored owner and
    // no revoke/finish has happened since the pass started.
    fun pass(
        today: String,
        hour: Int,
        fromWorker: Boolean,
        canPost: Boolean,
        post: (CareTask, homeToken: String, contextKey: String?) -> Boolean,
    ): Boolean {
        // Capture the generation BEFORE anything so a revoke racing this
        // pass is caught no matter where it lands.
        val generationAtStart = CareDeliveryGuard.generation()
        val plan = HomeCarePlan(store)
        // With no stored owner the pass ends here, before canPost is even looked at.
        val home = plan.ownerToken() ?: return false
        if (!canPost) return false
        val contextKey = store.get("active_context")
        val rowsHome = plan.snapshot()
        var changed = false
        CareTask.entries.forEach { t ->
            val row = rowsHome.row(t)
            if (!shouldNotify(row, today, hour, fromWorker)) return@forEach
            // Runs for every due task, even ones the guard then refuses.
            beforePost()
            // postIf runs the check-and-post under the same lock
            // revoke() takes, so a revoke can never slip between them.
            val posted = CareDeliveryGuard.postIf(
                captured = generationAtStart,
                stillOwner = { plan.ownerToken() == home },
            ) { post(t, home, contextKey) } == true
            if (posted) {
                plan.markNotified(t.id)
                changed = true
            }
        }
        // True only when at least one task was stamped during this pass.
        return changed
    }
}
