package om.tikram.app.feature.feedback

/** Local-visit epoch for capture-session scoping. */
internal class FeedbackCaptureRouteEpoch {
    private var initialized = false
    private var lastRoute: String? = null
    private var epoch = 0L

    /** Returns the current epoch, bumped on the first call and whenever the route changes. */
    fun observe(route: String?): Long {
        // The initialized flag forces a bump on the first call, even for a null route, so epochs
        // start at 1.
        if (!initialized || lastRoute != route) {
            initialized = true
            lastRoute = route
            epoch += 1L
        }
        return epoch
    }
}
