package om.tikram.app.feature.job

/** A posted request that is still open.
 *
 *  [last] may be null. [status] is the text shown for the request. */
data class OpenRequestUi(
    val id: String, val title: String, val status: String, val last: String?,
    /** The request's own category. */
    val category: String,
    /** A request held back, so the row offers no cancel. */
    val hold: Boolean = false,
    val removable: Boolean = false, val confirmRemove: Boolean = false,
    val removing: Boolean = false)
