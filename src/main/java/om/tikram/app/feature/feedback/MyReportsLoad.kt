package om.tikram.app.feature.feedback

/**
 * The state the Me Help thread carries into the screen.
 */
sealed interface MyReportsLoad {
    /**
     * Returned by load when the owner changed during the fetch.
     */
    object Loading : MyReportsLoad

    data class Loaded(
        val rows: List<MyReportRow>,
    ) : MyReportsLoad

    /** The server fetch failed. [held] is what the phone kept. */
    data class Failed(
        val held: List<MyReportRow>,
    ) : MyReportsLoad
}
