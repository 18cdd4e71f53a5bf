/*
 * Fetches one gas question by id and records its load state in gasQuestions, all inside the
 * request context of requestScope; results arriving after the scope stops matching are dropped.
 */
package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun FlowModel.loadPrestartGasQuestionBlock(
    requestScope: PendingSend.Scope,
    questionId: String,
    eventId: String,
    source: String,
) {
    backend.ask.withRequestContext(requestScope.contextKey) {
        gasQuestions[questionId] = Loading
        runCatching { gasApi.botQuestion(questionId, eventId, source) }
            .onSuccess {
                // A stale scope leaves the entry at Loading.
                if (!requestScope.matchesContext()) return@onSuccess
                gasQuestions[questionId] = Ready(it)
                val next = ask.state.value
                if (next is AskState.Result &&
                    next.turn.eventId == eventId &&
                    next.turn.questionId == questionId
                ) {
                    ask.select(next.index)
                }
            }
            .onFailure {
                // Cancellation is rethrown so runCatching does not turn it into Failed.
                if (it is CancellationException) throw it
                if (!requestScope.matchesContext()) return@onFailure
                gasQuestions[questionId] = Failed
            }
    }
}
