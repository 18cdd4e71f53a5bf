package om.tikram.app.flow

/** Screen-independent facts about the ASK route. */
data class AskRouteObservation(
    val remoteCategory: AskRouteRemoteCategory,
    val filteredQuestionCardCount: Int,
    val questionIdCount: Int,
    val destinationCategory: AskRouteDestinationCategory,
    val questionsInline: Boolean,
)
