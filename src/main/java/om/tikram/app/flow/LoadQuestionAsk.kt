package om.tikram.app.flow

import om.tikram.app.data.model.QuestionAsk

// Load the question for the given id from the ask repository.
internal suspend fun FlowModel.loadQuestionAsk(id: String): QuestionAsk = backend.ask.questionAsk(id)
