package om.tikram.app.feature.places

/**
 * The VM surface of one "use my location" button — the lookup state kept together with the
 * callbacks that start and reset it, so a ViewModel hands back a single bundle.
 */
class PinLocator(
    /** Which state the locate flow is in. */
    val state: PinLookup,
    /** Starts a locate attempt. */
    val locate: () -> Unit,
    /** Clears [state] back to idle. */
    val reset: () -> Unit,
)
