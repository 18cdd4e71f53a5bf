/*
 * Derives the state of an understanding thread from its messages: turn status flags, pairing of
 * server-echoed answers with locally pending optimistic answers, voice and photo evidence rows,
 * the reply to a question card, and the question UI model. Optimistic answers are paired through a
 * mutable set of already-matched client ids that the caller owns. Reusing that set across one pass
 * over the thread lets each optimistic answer pair with at most one message. Evidence and reply
 * lookups take the messages in any order and work in seq order themselves.
 */
package om.tikram.app.flow

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.design.QuestionState
import om.tikram.app.feature.ask.QuestionUi

// A failed turn whose outcome could not be determined.
internal fun understandThreadUnknownOutcome(message: Message): Boolean {
  // Only the server turn is consulted here, so a local optimistic copy never marks a turn as
  // having an unknown outcome.
  val canonical = message.answerTurn
  return canonical != null &&
    canonical.status == "failed" &&
    canonical.failureCode in setOf("owner_gone_outcome_unknown", "continuation_outcome_unknown")
}

internal fun understandThreadThinking(
  message: Message,
  local: OptimisticCardAnswer?,
): Boolean {
  // The server status wins whenever a server turn exists. For example, a null turn with local
  // thinking gives true, but a "done" turn with local thinking gives false.
  val canonical = message.answerTurn
  return canonical?.status == "thinking" ||
    (message.answerTurn == null && local?.thinking == true)
}

internal fun understandThreadFailedClient(
  message: Message,
  local: OptimisticCardAnswer?,
): String? =
  local?.clientMessageId?.takeIf {
    // Yields the local client id only while no server turn exists and the local copy failed. Once
    // the server echoes a turn, the failure is no longer reported.
    message.answerTurn == null && local.failed
  }

// Finds the optimistic answer with the same client id and question as the message,
// skipping ones already matched, and marks it as matched.
internal fun understandThreadMatchingCanonicalStatus(
  optimisticAnswers: List<OptimisticCardAnswer>,
  matchedOptimisticAnswers: MutableSet<String>,
  message: Message,
): OptimisticCardAnswer? {
  // Messages without a client id, or whose card lacks a question_ask_id, never match anything.
  val clientId = message.clientMessageId ?: return null
  val questionId = message.card?.string("question_ask_id") ?: return null
  val status = optimisticAnswers.firstOrNull {
    it.clientMessageId == clientId &&
      it.questionId == questionId &&
      it.clientMessageId !in matchedOptimisticAnswers
  }
  if (status != null) {
    // Recording the id keeps a later message with the same client id from claiming this optimistic
    // answer again.
    matchedOptimisticAnswers += status.clientMessageId
  }
  return status
}

internal fun matchOptimisticAnswer(
  message: Message,
  answer: CmfObject,
  questionId: String,
  optimistic: List<OptimisticCardAnswer>,
  matchedClients: MutableSet<String>,
): OptimisticCardAnswer? {
  // When the message carries a client id, only that id can match. Without one, the first unmatched
  // answer for the question whose content agrees is taken.
  val match = optimistic.firstOrNull {
    it.clientMessageId !in matchedClients &&
      it.questionId == questionId &&
      (
        message.clientMessageId == it.clientMessageId ||
        (
          message.clientMessageId == null &&
            answerSemanticsMatch(answer, it.answer)
        )
      )
  }
  if (match != null) {
    matchedClients += match.clientMessageId
  }
  return match
}

internal fun localizedCardAnswerWords(
  answer: CmfObject,
  chipCodes: List<String>? = null,
  chipLabel: (String) -> String?,
): String? {
  val labels = (chipCodes ?: payloadStrings(answer, "chips")).map {
    // The return inside map exits the whole function, so any chip without a non-blank label yields
    // no words at all. For example, chips a and b where b's label is blank give null.
    chipLabel(it)?.trim()?.takeUnless(String::isBlank) ?: return null
  }
  // Chip labels and the plain value are joined with " · " and blank parts are dropped. Labels Yes
  // and Often with value twice give "Yes · Often · twice"; no chips and no value give null.
  val spoken = listOfNotNull(
    labels.joinToString(" · "),
    plainValue(answer.get("value")),
  ).filter(String::isNotBlank).joinToString(" · ")
  return spoken.ifBlank { null }
}

/**
 * Compares the fields that define the customer's answer: chips, the don't-know
 * and not-done flags, the value and the media id. An absent flag counts as false.
 */
private fun answerSemanticsMatch(echo: CmfObject, local: CardAnswer): Boolean {
  // Chips are compared as sets, so their order and any repeats do not matter.
  val chips = echo.strings("chips").toSet()
  val localChips = local.chips.orEmpty().toSet()
  if (chips != localChips) {
    return false
  }
  val dontKnow = (echo.bool("dont_know") == true) == (local.dontKnow == true)
  if (!dontKnow) {
    return false
  }
  val notDone = (echo.bool("not_done") == true) == (local.notDone == true)
  if (!notDone) {
    return false
  }
  if (echo.get("value") != local.value) {
    return false
  }
  return echo.string("media_id") == local.mediaId
}

internal fun understandEvidence(messages: List<Message>): List<UnderstandEvidenceRow> {
  // seenIds drops repeated message ids. voiceByClientId maps a client id to the index of the row
  // it produced, whether voice or photo.
  val seenIds = mutableSetOf<Any?>()
  val voiceByClientId = mutableMapOf<String, Int>()
  val evidence = mutableListOf<UnderstandEvidenceRow>()
  // Sorting by seq, then id, lets the earliest copy of a message fix the row's position.
  for (message in messages.sortedWith(compareBy<Message> { it.seq }.thenBy { it.id })) {
    if (
      message.senderKind != "customer" ||
      !seenIds.add(message.id)
    ) {
      continue
    }
    val clientId = message.clientMessageId
    val existingVoice = clientId?.let(voiceByClientId::get)
    // A later message with an already-seen client id never adds a row. It can only upgrade a voice
    // row that lacks a transcript.
    if (existingVoice != null) {
      val row = evidence[existingVoice]
      // Swap in the later copy once it carries a transcript, keeping the row's position.
      if (
        row is UnderstandEvidenceRow.Voice &&
        dictatedWords(row.message) == null &&
        dictatedWords(message) != null
      ) {
        evidence[existingVoice] = UnderstandEvidenceRow.Voice(message)
      }
      continue
    }
    val index = evidence.size
    // Customer messages that are neither voice nor carry media in an image, video or text message
    // add no row.
    when {
      isVoice(message) -> evidence.add(UnderstandEvidenceRow.Voice(message))
      message.mediaIds.isNotEmpty() &&
        (
          message.kind == "image" ||
            message.kind == "video" ||
            message.kind == "text"
          ) -> evidence.add(UnderstandEvidenceRow.Photo(message))
    }
    // A client id is recorded only when a row was added, so a later copy of an unlisted message
    // can still add one.
    if (clientId != null && evidence.size > index) {
      voiceByClientId[clientId] = index
    }
  }
  return evidence
}

/**
 * Evidence for a request: voice turns after [fromSeq] are left out, except the
 * opening voice message itself.
 */
internal fun understandEvidenceForRequest(
  messages: List<Message>,
  fromSeq: Long,
  openingVoiceClientMessageId: String?,
  openingVoiceMessageId: String? = null,
): List<UnderstandEvidenceRow> = understandEvidence(messages).filter { row ->
  row !is UnderstandEvidenceRow.Voice ||
    row.message.seq <= fromSeq ||
    row.message.id == openingVoiceMessageId ||
    (openingVoiceClientMessageId != null && row.message.clientMessageId == openingVoiceClientMessageId)
}

internal fun answerReplyForCard(card: Message, messages: List<Message>): Message? {
  val id = card.card?.string("question_ask_id") ?: return null
  val cardSession = card.sessionId
    ?: return null  // a card without a session cannot be matched to a reply.
  // Takes the earliest later customer message for the same question in the card's session or with
  // no session. Plain card_answer messages count, as do text or voice messages stamped with step
  // "answer".
  val reply = messages
    .asSequence()
    .filter {
      val stamped = (it.kind == "text" || it.kind == "voice") &&
        payloadString(it.card, "step") == "answer"
      it.seq > card.seq &&
        it.senderKind == "customer" &&
        it.card?.string("question_ask_id") == id &&
        (it.sessionId == null || it.sessionId == cardSession) &&
        (it.kind == "card_answer" || stamped)
    }
    .minByOrNull { it.seq }
    ?: return null
  // A reply without a session is ambiguous once the question was asked in more than one session.
  if (reply.sessionId == null && questionSessionContexts(messages.filter { it.seq < reply.seq }, id).size > 1) {
    return null
  }
  return reply
}

internal fun understandQuestion(
  id: String,
  done: Boolean,
  card: Message,
  messages: List<Message>,
  ask: QuestionAsk?,
  fallbackText: String,
  dontKnow: String,
  notDone: String,
): QuestionUi {
  // Without an ask, the question is treated as free text.
  val answerMode = ask?.let { questionAnswerMode(it.answerType, it.hasRealChoices) } ?: "free_text"
  val displayedChips = (ask?.chips.orEmpty())
    .distinctBy { it.code }
    .map { it.code to if (it.code == "dont_know") dontKnow else it.label }
  val chipDk = displayedChips.any { it.first == "dont_know" }
  // Single-choice questions get a trailing don't-know option when the chips lack one; multi and
  // free-text questions do not.
  val options = displayedChips.map { it.second } + if (!chipDk && answerMode == "single") listOf(dontKnow) else emptyList()
  val answerText = answerForCard(card, messages, ask?.chips.orEmpty(), dontKnow, notDone)
  // The question counts as done once it is flagged done or a reply answer is found.
  val shown = done || answerText != null
  return QuestionUi(
    id = id,
    text = ask?.text ?: fallbackText,
    state = if (shown) QuestionState.Done else QuestionState.Now,
    answer = if (shown) answerText else null,
    why = ask?.whyWeAsk,
    options = if (shown || answerMode == "free_text") emptyList() else options,
    optionCodes = displayedChips.associate { it.second to it.first },
    optionCodeList = if (answerMode == "free_text") emptyList() else displayedChips.map { it.first },
    answerMode = answerMode,
    selectedOptionCodes = if (answerText != null && answerMode == "multi") answerCodesForCard(card, messages).toSet() else emptySet(),
    closed = ask?.closed == true ||
      ask?.answerType in setOf("yes_no", "number", "date") ||
      // Yes/no chips count as closed even without the closed flag.
      displayedChips.map { it.first }.filterNot { it == "dont_know" }.toSet() == setOf("yes", "no"),
    examples = if (answerMode == "free_text") ask?.examples.orEmpty() else emptyList(),
    dontKnow = if (!shown && answerMode != "single" && chipDk) dontKnow else null,
  )
}

/**
 * Case is ignored, so ("chips_multi", true) gives multi and ("FREE_TEXT", true) gives free_text. A
 * null type with options gives single, and no options always gives free_text.
 */
fun questionAnswerMode(answerType: String?, hasOptions: Boolean): String = when {
  hasOptions && !answerType.equals("free_text", ignoreCase = true) ->
    if (answerType.equals("chips_multi", ignoreCase = true)) "multi" else "single"
  else -> "free_text"
}
