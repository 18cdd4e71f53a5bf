/*
 * Turns a conversation's messages into the ordered rows of the understand thread. A first pass
 * fills blank question answers from the customer's text or voice reply to the question card. The
 * main walk then takes the canonical messages after fromSeq in seq-then-id order and maps each to
 * a question, customer text, voice, media or concierge row, using sets and maps to drop repeats
 * and track rows. Unconfirmed pending texts are appended next. Optimistic card answers go last
 * because they rely on matchedOptimisticAnswers and acceptedAnswersByQuestion, which the walk
 * fills.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Message
import om.tikram.app.design.QuestionState
import om.tikram.app.feature.ask.QuestionUi
import om.tikram.app.feature.ask.UnderstandThreadItem

/**
 * Builds the rows of the understand thread from the canonical messages after [fromSeq],
 * then appends pending texts and optimistic card answers that have no row yet.
 */
fun understandThread(
    messages: List<Message>,
    questions: List<QuestionUi>,
    fromSeq: Long,
    pendingTexts: List<OptimisticText>,
    openingVoiceClientMessageId: String?,
    openingVoiceMessageId: String?,
    optimisticAnswers: List<OptimisticCardAnswer>,
    dontKnow: String?,
    notDone: String?,
    includeMedia: Boolean,
): List<UnderstandThreadItem> {
    // The two passes below read canonical, but ask cards, most session-context checks and durable
    // client ids are computed from the raw messages list.
    val canonical = canonicalAnswers(messages)
    // A mutable copy lets the first pass swap in finished questions, and every later lookup sees
    // those filled answers.
    val questionsById = questions.associateBy { it.id }.toMutableMap()
    // An unanswered question takes its answer from the customer's text or voice reply to its card.
    canonical
        .filter { it.kind == "question_card" }
        .forEach { card ->
            val questionId = card.card?.string("question_ask_id") ?: return@forEach
            val question = questionsById[questionId] ?: return@forEach
            // Only questions whose answer is null or blank are filled; an existing answer always
            // wins.
            if (!question.answer.isNullOrBlank()) return@forEach
            if (questionSessionContexts(canonical, questionId).size > 1) return@forEach
            val reply = answerReplyForCard(card, canonical) ?: return@forEach
            if (reply.kind != "text" && !reply.isVoice) return@forEach
            // Dictated words take priority over the reply text, and a value that trims to empty
            // leaves the question unchanged.
            val value = (dictatedWords(reply) ?: reply.text)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return@forEach
            // The stored copy is Done with no options, so later card rows render the reply as the
            // answer.
            questionsById[questionId] =
                question.copy(state = QuestionState.Done, answer = value, options = emptyList())
        }
    // Question ids of the cards posted after fromSeq.
    val liveQuestionCards = canonical
        .asSequence()
        .filter { it.seq > fromSeq && it.kind == "question_card" }
        .mapNotNull { it.card?.string("question_ask_id") }
        .filterTo(mutableSetOf()) { it.isNotBlank() }
    // These live-card questions are known and have at most one session context; only their
    // generated answer echoes can be retired further down.
    val legacyQuestionIds = liveQuestionCards
        .filterTo(HashSet()) { questionId ->
            questionId in questionsById &&
                questionSessionContexts(messages, questionId).size <= 1
        }
    // Ids of every customer card_answer in canonical, whatever its seq, used to test whether a
    // text echoes a dictated answer.
    val liveDictatedAnswerIds = canonical
        .asSequence()
        .filter { it.kind == "card_answer" && it.senderKind == "customer" }
        .mapTo(mutableSetOf()) { it.id }
    // Maps a question id to the ids of card answers rendered as rows; its keys later suppress
    // optimistic answers for those questions.
    val acceptedAnswersByQuestion = mutableMapOf<String, MutableSet<String>>()
    // Message ids already handled; the first copy of an id wins.
    val seen = mutableSetOf<String>()
    val seenClientIds = mutableSetOf<String>()
    // Client id of a voice message to the index of its row, so a later copy with that client id
    // replaces the row in place.
    val voiceRows = mutableMapOf<String, Int>()
    // Pairs of seq and text already shown, shared by the dictated-words and customer-text
    // branches.
    val seenOwnTexts = mutableSetOf<Pair<Long, String>>()
    val seenConciergeQuestions = mutableSetOf<String>()
    // Passed to the optimistic matching helpers during the walk and read at the end to skip
    // answers that already have a row.
    val matchedOptimisticAnswers = mutableSetOf<String>()
    val items = mutableListOf<UnderstandThreadItem>()

    canonical
        .asSequence()
        .filter {
            // The opening voice message, found by message id or client id, gets no row. Sorting by
            // id after seq keeps the order stable for equal seq.
            it.seq > fromSeq &&
                !(it.isVoice && (it.id == openingVoiceMessageId || (openingVoiceClientMessageId != null && it.clientMessageId == openingVoiceClientMessageId)))
        }.sortedWith(compareBy<Message> { it.seq }.thenBy { it.id })
        .forEach { message ->
            if (!seen.add(message.id)) return@forEach
            val words = dictatedWords(message)
            // Voice messages without dictated words skip the client-id dedupe.
            val textlessVoice = message.isVoice && words == null
            // For example, two texts with client id c1 keep only the first, while two voice
            // messages with c1 and no words both pass and merge through voiceRows.
            val duplicate =
                !textlessVoice && message.clientMessageId?.let { !seenClientIds.add(it) } == true
            if (duplicate) return@forEach

            if (message.kind == "question_card") {
                val questionId = message.card?.string("question_ask_id") ?: return@forEach
                // A question asked in more than one session context gets no card here.
                if (questionSessionContexts(messages, questionId).size > 1) return@forEach
                val question = questionsById[questionId] ?: return@forEach
                items += UnderstandThreadItem.Question(question)
            } else if (message.senderKind == "customer" && message.kind == "card_answer") {
                val payload = message.card ?: return@forEach
                val questionId = payload.string("question_ask_id") ?: return@forEach
                val question = questionsById[questionId] ?: return@forEach
                // Earlier question cards for the same question, taken from the raw messages.
                val askCards = messages.filter {
                    it.seq < message.seq &&
                        it.kind == "question_card" &&
                        it.card?.string("question_ask_id") == questionId
                }
                val questionSessions = questionSessionContexts(messages, questionId)
                // The card this answer replies to: the newest one in the answer's session, else a
                // session-less one while the question has at most one session context.
                val askCard = if (message.sessionId == null) {
                    askCards.maxByOrNull { it.seq }
                } else {
                    val targetSession = message.sessionId
                    val sameSession = askCards
                        .filter { it.sessionId == targetSession }
                        .maxByOrNull { it.seq }
                        ?: askCards
                            .filter { it.sessionId == null }
                            .maxByOrNull { it.seq }
                            ?.takeIf { questionSessions.size <= 1 }
                    sameSession
                }
                // When earlier cards exist but none fits the answer's session, the answer is
                // dropped. With no earlier card at all, it is still shown.
                if (askCards.isNotEmpty() && askCard == null) return@forEach
                // Option labels of the question are used only with exactly one session context.
                val singleSession = questionSessions.size == 1 && askCard != null
                // This runs after singleSession is set, so singleSession is true only with exactly
                // one context and a found ask card.
                if (questionSessions.size > 1) return@forEach
                // dont_know wins when both flags are set. The fallback is the question's answer,
                // which the first pass may have filled; if both are null, no row is added and the
                // answer is not counted as accepted.
                if (payload.bool("dont_know") == true || payload.bool("not_done") == true) {
                    val words =
                        if (payload.bool("dont_know") == true) dontKnow ?: question.answer else notDone ?: question.answer
                    if (words != null) {
                        val local = matchOptimisticAnswer(message, payload, questionId, optimisticAnswers, matchedOptimisticAnswers)
                        items += UnderstandThreadItem.CustomerText(
                            text = words,
                            failedClientId = understandThreadFailedClient(message, local),
                            thinkingAfter = understandThreadThinking(message, local),
                            outcomeUnknown = understandThreadUnknownOutcome(message),
                        )
                        acceptedAnswersByQuestion.getOrPut(questionId) { mutableSetOf() }.add(message.id)
                    }
                } else {
                    // Without a chips list, a non-blank message text serves as the one chip.
                    val chips = payloadStrings(payload, "chips").ifEmpty { listOfNotNull(message.text?.takeIf { it.isNotBlank() }) }
                    // A code's label comes from the posted card first. Otherwise the question's
                    // option label is used, but only in a single session and only when it differs
                    // from the code; in any other case the lookup gives null.
                    val words = localizedCardAnswerWords(payload, chips) { code ->
                        askCard?.card?.let { postedChipLabel(it, code) }
                            ?: question.optionCodes[code]?.trim()
                                ?.takeIf { singleSession && it.isNotEmpty() && it != code }
                    }
                    if (words == null) return@forEach
                    val local = matchOptimisticAnswer(message, payload, questionId, optimisticAnswers, matchedOptimisticAnswers)
                    items += UnderstandThreadItem.CustomerText(
                        text = words,
                        failedClientId = understandThreadFailedClient(message, local),
                        thinkingAfter = understandThreadThinking(message, local),
                        outcomeUnknown = understandThreadUnknownOutcome(message),
                    )
                    acceptedAnswersByQuestion.getOrPut(questionId) { mutableSetOf() }.add(message.id)
                }
            } else if (message.senderKind == "customer" && message.isVoice) {
                val local = understandThreadMatchingCanonicalStatus(optimisticAnswers, matchedOptimisticAnswers, message)
                val row = UnderstandThreadItem.CustomerVoice(
                    messageId = message.id,
                    failedClientId = understandThreadFailedClient(message, local),
                    thinkingAfter = understandThreadThinking(message, local),
                    outcomeUnknown = understandThreadUnknownOutcome(message),
                )
                // A repeat of a voice client id overwrites the earlier row and does not add a new
                // one.
                val position = message.clientMessageId?.let(voiceRows::get)
                if (position != null) {
                    val previous = items[position] as? UnderstandThreadItem.CustomerVoice
                    // Without an optimistic match the later copy keeps the earlier row's status.
                    items[position] = if (local == null && previous != null) {
                        row.copy(
                            failedClientId = previous.failedClientId,
                            thinkingAfter = previous.thinkingAfter,
                            outcomeUnknown = previous.outcomeUnknown,
                        )
                    } else {
                        row
                    }
                } else {
                    // The index is recorded before the append, so it equals the new row's
                    // position; the walk only appends, which keeps stored indexes valid.
                    message.clientMessageId?.let { voiceRows[it] = items.size }
                    items += row
                }
            } else if (words != null && message.senderKind != "customer" &&
                message.senderKind != "concierge" && message.senderKind != "agent"
            ) {
                // A sender that is not customer, concierge or agent, with dictated words, shows as
                // customer text, once per seq and text.
                if (seenOwnTexts.add(message.seq to words)) {
                    items += UnderstandThreadItem.CustomerText(words)
                }
            } else if (words == null && message.senderKind == "customer" && message.mediaIds.isNotEmpty()) {
                // Customer media with no words is consumed here even when includeMedia is false,
                // so no later branch shows it as text.
                if (includeMedia) items += UnderstandThreadItem.CustomerMedia(message.id)
            } else if (words == null && message.senderKind == "customer" && message.kind == "text" && !message.text.isNullOrBlank()) {
                val local = understandThreadMatchingCanonicalStatus(optimisticAnswers, matchedOptimisticAnswers, message)
                val questionId = payloadString(message.card, "question_ask_id")
                // A generated answer echo is hidden once its question's answer is already shown.
                val retiredGeneratedAnswer = !understandThreadUnknownOutcome(message) &&
                    payloadString(message.card, "step") == "answer" &&
                    !questionId.isNullOrBlank() &&
                    questionId in legacyQuestionIds &&
                    (
                        if (generatedAnswerEcho(message, questionId, liveDictatedAnswerIds)) {
                            // When the text echoes a live dictated answer, it is hidden only if an
                            // answer already accepted for this question also matches it. Otherwise
                            // it is hidden once the question has a non-blank answer.
                            val accepted = acceptedAnswersByQuestion[questionId].orEmpty()
                            accepted.isNotEmpty() && generatedAnswerEcho(message, questionId, accepted)
                        } else {
                            questionsById[questionId]?.answer?.isNotBlank() == true
                        }
                    )
                // Sharing seenOwnTexts with the dictated-words branch means a text and a dictated
                // row with the same seq and string show once.
                if (!retiredGeneratedAnswer && seenOwnTexts.add(message.seq to message.text.orEmpty())) {
                    items += UnderstandThreadItem.CustomerText(
                        text = message.text,
                        failedClientId = understandThreadFailedClient(message, local),
                        thinkingAfter = understandThreadThinking(message, local),
                        outcomeUnknown = understandThreadUnknownOutcome(message),
                    )
                }
            } else if (message.senderKind != "customer" && message.kind == "text" && !message.text.isNullOrBlank()) {
                val questionId = payloadString(message.card, "question_ask_id")
                // Concierge question prose is hidden when its question card is in the thread.
                val redundantStructuredQuestionProse = message.senderKind == "concierge" &&
                    payloadString(message.card, "step") == "question" &&
                    questionId != null &&
                    (questionId in liveQuestionCards && questionId in questionsById)
                // Only the first concierge question prose per question id is shown.
                val redundantStructuredAnswerLifecycle = message.senderKind == "concierge" &&
                    payloadString(message.card, "step") == "question" &&
                    !questionId.isNullOrBlank() &&
                    !seenConciergeQuestions.add(questionId)
                val handRenderedAudit = redundantStructuredQuestionProse || redundantStructuredAnswerLifecycle
                if (!handRenderedAudit) items += UnderstandThreadItem.ConciergeText(
                    text = message.text,
                    senderKind = message.senderKind,
                )
            }
        }
    // Unconfirmed pending texts go at the tail; those whose client id already appears
    // at or below fromSeq are dropped.
    val durablyKnownTextClientIds = messages
        .asSequence()
        .filter { it.seq <= fromSeq }
        .mapNotNull { it.clientMessageId }
        .toSet()
    val unconfirmedMessages = messages.filter { it.seq > fromSeq }
    val visibleOptimisticTexts = pendingTexts.filterNot {
        it.clientMessageId in durablyKnownTextClientIds
    }
    // unconfirmedTexts is given only the messages after fromSeq and the pending texts not yet
    // known durably. Each text it returns is appended, with its client id kept as failedClientId
    // when it failed.
    unconfirmedTexts(unconfirmedMessages, visibleOptimisticTexts)
        .forEach {
            items += UnderstandThreadItem.CustomerText(
                text = it.text,
                failedClientId = it.clientMessageId.takeIf { failed -> it.failed },
            )
        }
    // A question that has a rendered card answer gets no optimistic row, even when the optimistic
    // answer was never matched.
    val locallyAnsweredQuestionIds = acceptedAnswersByQuestion.keys
    // Optimistic answers with no matched card answer and no rendered answer for their
    // question go right after their question card, or at the tail.
    optimisticAnswers
        .filter { it.clientMessageId !in matchedOptimisticAnswers && it.questionId !in locallyAnsweredQuestionIds }
        .forEach { answer ->
            if (questionSessionContexts(messages, answer.questionId).size > 1) return@forEach
            val row = UnderstandThreadItem.CustomerText(
                text = answer.label,
                failedClientId = answer.clientMessageId.takeIf { answer.failed },
                thinkingAfter = answer.thinking,
            )
            // Each row goes right after the last card of its question. With items [Q(a), T] and
            // answers x then y for a, the list becomes [Q(a), x, T] and then [Q(a), y, x, T].
            val questionIndex = items.indexOfLast {
                it is UnderstandThreadItem.Question && it.value.id == answer.questionId
            }
            if (questionIndex >= 0) items.add(questionIndex + 1, row) else items += row
        }
    return items
}
