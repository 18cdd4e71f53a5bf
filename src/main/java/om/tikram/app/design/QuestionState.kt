package om.tikram.app.design

/** Progress state of a question. */
enum class QuestionState { Done, Now, Pending }
