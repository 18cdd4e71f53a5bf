package om.tikram.app.notify

/** Copy for the ongoing notification. */
data class OngoingCopy(
    val title: Text,
    val body: Text,
    val progress: Pair<Int, Int>? = null,
    val countdownTo: String? = null,
    /** A labelled button and the deep link it opens. */
    val action: Text? = null,
    val actionLink: DeepLink? = null,
    val summary: Text? = null,
)
