package om.tikram.app.flow

/** The safety card shown for a thread: its catalogue id or class, texts and steps. */
internal data class ShownSafetyCard(
    val threadId: String,
    val safetyId: String?,
    val safetyClass: String?,
    val title: String?,
    val sub: String?,
    val steps: List<String>,
    val circuitHint: String?,
)
