/*
 * Turns stored messages into the rows of a chat transcript. Messages are ordered by seq, then by
 * id, and deduplicated by id. Internal messages are dropped, and so are concierge text messages
 * that repeat an adjacent question card. Each remaining message becomes one or more ChatLine rows
 * by kind. Answer cards get their chip codes resolved to labels through the question card they
 * reply to, and media ids become PhotoNote rows whose video flags come from the mediaKinds map.
 */
package om.tikram.app.flow

import om.tikram.app.data.cmf.CmfDouble
import om.tikram.app.data.cmf.CmfInt
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.cmf.CmfValue
import om.tikram.app.data.model.Message
import om.tikram.app.feature.ask.ChatLine
import om.tikram.app.feature.ask.PhotoNote

/**
 * Returns rows in seq order. Question cards are always passed false as the second ChatLine
 * argument and answer cards true, while voice, text and media messages pass whether the sender is
 * the customer.
 */
internal fun conversationHistory(
    messages: List<Message>,
    photoLabel: String,
    questionText: (String) -> String? = { null },
    chipLabel: (askId: String, code: String) -> String? = { _, _ -> null },
    mediaKinds: Map<String, String> = emptyMap(),
    threadScope: String? = null,
): List<ChatLine> {
    // Ordering by seq first gives later steps an order to rely on, such as the "earlier card"
    // lookup in answerWords; id breaks ties so equal seqs still sort the same way every time.
    val ordered = messages.sortedWith(compareBy<Message> { it.seq }.thenBy { it.id })
    // The echo check resolves question text exactly as the question_card branch below does, so a
    // text message is hidden only when it repeats what that card will actually show.
    val wordsDuplicatedByChange = adjacentQuestionEchoMessageIds(ordered, threadScope) { question ->
        val askId = question.card?.string("question_ask_id")
        // Counts the distinct sessions holding a question card with this ask id. The id-based
        // questionText fallback is used only when this count is zero or one: with cards for ask
        // "a" in sessions s1 and s2 the count is 2, and a card without its own text gets no words.
        val asksInThisReply = askId?.let { id ->
            ordered.asSequence()
                .filter { it.kind == "question_card" && it.card?.string("question_ask_id") == id }
                .map { it.sessionId }
                .toSet()
        }.orEmpty()
        questionWords(question)
            ?: askId?.takeIf { asksInThisReply.size <= 1 }?.let(questionText)?.trim()?.takeIf(String::isNotEmpty)
    }
    return buildList {
        val seen = mutableSetOf<String>()
        ordered.forEach { message ->
            if (!seen.add(message.id)) return@forEach
            if (message.direction == "internal" || message.id in wordsDuplicatedByChange) return@forEach
            val fromCustomer = message.senderKind == "customer"
            try {
                when (message.kind) {
                    "question_card" -> {
                        val askId = message.card?.string("question_ask_id")
                        val asksInThisReply = askId?.let { id ->
                            ordered.asSequence()
                                .filter { it.kind == "question_card" && it.card?.string("question_ask_id") == id }
                                .map { it.sessionId }
                                .toSet()
                        }.orEmpty()
                        val words = questionWords(message)
                            ?: askId?.takeIf { asksInThisReply.size <= 1 }?.let(questionText)?.trim()?.takeIf(String::isNotEmpty)
                            ?: return@forEach
                        add(ChatLine(words, false, null, message.id, senderKind = message.senderKind))
                    }
                    "voice" -> {
                        val transcript = message.transcript?.words()
                            ?: message.text?.trim()?.takeIf(String::isNotEmpty)
                            ?: return@forEach
                        add(ChatLine(transcript, fromCustomer, null, message.id, senderKind = message.senderKind))
                    }
                    "card_answer" -> {
                        val answer = answerWords(message, ordered, chipLabel)
                        val mediaId = message.card?.string("media_id") ?: message.mediaIds.firstOrNull()
                        // answerWords returns either null or non-blank text, so this row appears
                        // only when the chips could be labelled.
                        if (!answer.isNullOrBlank()) {
                            add(ChatLine(answer, true, null, message.id, senderKind = message.senderKind))
                        }
                        // The media row takes the "#photo" suffix so its row id differs from the
                        // answer row of the same message.
                        if (mediaId != null) {
                            val caption = answer ?: photoLabel
                            val kind = mediaKinds[mediaId]
                            val isVideo = kind == "video"
                            // A media id missing from mediaKinds, or of another kind, still
                            // produces a note, but with both flags false.
                            val isMedia = isVideo || kind == "image"
                            val note = PhotoNote(caption, "", mediaId = mediaId, video = isVideo, mediaTypeResolved = isMedia)
                            add(ChatLine(caption, true, null, "${message.id}#photo", note, senderKind = message.senderKind))
                        }
                    }
                    else -> {
                        val text = message.text?.trim()?.takeIf(String::isNotEmpty)
                        // The card's media_id is used only when the message has no mediaIds and is
                        // itself of kind image or video.
                        val mediaIds = message.mediaIds.ifEmpty {
                            if (message.kind == "image" || message.kind == "video") {
                                listOfNotNull(message.card?.string("media_id"))
                            } else emptyList()
                        }
                        if (mediaIds.isEmpty()) {
                            if (text != null) {
                                add(ChatLine(text, fromCustomer, null, message.id, senderKind = message.senderKind))
                            }
                        } else {
                            mediaIds.forEachIndexed { index, id ->
                                val caption = if (index == 0 && text != null) text else photoLabel
                                val kind = mediaKinds[id]
                                val isVideo = kind == "video"
                                val isMedia = isVideo || kind == "image"
                                val rowId = if (index == 0) message.id else "${message.id}#$index"
                                val note = PhotoNote(caption, "", mediaId = id, video = isVideo, mediaTypeResolved = isMedia)
                                add(ChatLine(caption, fromCustomer, null, rowId, note, senderKind = message.senderKind))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A message that cannot be rendered is skipped.
            }
        }
    }
}

/**
 * Returns ids of concierge plain-text messages that match a question card one to one. The card and
 * text share a session, their seqs differ by exactly one, and the trimmed text equals the card's
 * display text.
 */
internal fun adjacentQuestionEchoMessageIds(
    messages: List<Message>,
    threadScope: String?,
    questionDisplayText: (Message) -> String?,
): Set<String> {
    // The MAX_VALUE checks keep first + 1 from overflowing. Seqs 4 and 5 are adjacent in either
    // order, while 4 and 6 are not.
    fun adjacent(first: Long, second: Long): Boolean =
        (first < Long.MAX_VALUE && second == first + 1) ||
            (second < Long.MAX_VALUE && first == second + 1)

    // Without a non-blank scope, nothing is treated as an echo.
    if (threadScope.isNullOrBlank()) return emptySet()
    val publicMessages = messages.distinctBy { it.id }.filter { it.direction != "internal" }
    val questionCards = publicMessages.filter { message ->
        message.senderKind == "concierge" &&
            message.kind == "question_card" &&
            message.card?.string("question_ask_id")?.isNotBlank() == true &&
            questionDisplayText(message)?.isNotBlank() == true
    }
    val conciergeTextCards = publicMessages.filter { message ->
        message.senderKind == "concierge" &&
            message.kind == "text" &&
            message.mediaIds.isEmpty() &&
            !message.text.isNullOrBlank()
    }
    // Maps each qualifying card id to its matching text messages; the list is empty when the card
    // has no trimmed display text.
    val candidatesByCard = questionCards.associate { card ->
        val question = questionDisplayText(card)?.trim()?.takeIf(String::isNotEmpty)
        card.id to question?.let { wanted ->
            conciergeTextCards.filter { text ->
                text.sessionId == card.sessionId &&
                    adjacent(card.seq, text.seq) &&
                    text.text?.trim() == wanted
            }
        }.orEmpty()
    }
    // Inverts the card-to-text matches, so each text id lists every card that matched it.
    val cardsForText = mutableMapOf<String, MutableSet<String>>()
    candidatesByCard.forEach { (cardId, textMessages) ->
        textMessages.forEach { cardsForText.getOrPut(it.id) { linkedSetOf() }.add(cardId) }
    }
    // A text is kept only when exactly one card matched it and that card matched no other text. If
    // card A matches both T1 and T2, neither text is returned.
    return cardsForText.mapNotNull { (textId, cardIds) ->
        val cardId = cardIds.singleOrNull() ?: return@mapNotNull null
        val text = candidatesByCard[cardId]?.singleOrNull() ?: return@mapNotNull null
        textId.takeIf { text.id == textId }
    }.toSet()
}

/**
 * Builds one note per media id, and an empty list when there are none. Only the first note may use
 * the message's trimmed text; every other note uses label.
 */
internal fun evidenceMediaNotes(
    message: Message,
    label: String,
    time: String,
    mediaKinds: Map<String, String> = emptyMap(),
): List<PhotoNote> = message.mediaIds.mapIndexed { index, mediaId ->
    val kind = mediaKinds[mediaId]
    PhotoNote(
        caption = if (index == 0) message.text?.trim()?.takeIf(String::isNotEmpty) ?: label else label,
        time = time,
        mediaId = mediaId,
        video = kind == "video",
        mediaTypeResolved = kind == "video" || kind == "image",
    )
}

/**
 * Yields the trimmed text, or null when it is missing or blank.
 */
internal fun questionWords(message: Message): String? = message.text?.trim()?.takeIf(String::isNotEmpty)

/**
 * Builds answer text from chip labels plus the card's plain value, joined with " · ". It returns
 * null when any chip cannot be labelled, when nothing non-blank remains, or when an exception
 * occurs.
 */
internal fun answerWords(
    message: Message,
    messages: List<Message>,
    chipLabel: (askId: String, code: String) -> String? = { _, _ -> null },
): String? {
    return try {
        val askId = message.card?.string("question_ask_id")
        val asksInThisReply = askId?.let { id ->
            messages.asSequence()
                .filter { it.kind == "question_card" && it.card?.string("question_ask_id") == id }
                .map { it.sessionId }
                .toSet()
        }.orEmpty()
        // Question cards with the same ask id and a lower seq. lastOrNull picks the latest one
        // only when the caller passes messages in seq order, as conversationHistory does.
        val sameAsk = askId?.let { id ->
            messages.filter { it.seq < message.seq && it.kind == "question_card" && it.card?.string("question_ask_id") == id }
        }.orEmpty()
        // Chooses the question card being answered. An answer without a session gets no card when
        // the ask spans several sessions. An answer with a session prefers the latest card from
        // its own session, and falls back to a session-less card only while the ask is not spread
        // over several sessions.
        val ask = when {
            asksInThisReply.size > 1 && message.sessionId == null -> null
            message.sessionId != null -> sameAsk.lastOrNull { it.sessionId == message.sessionId }
                ?: sameAsk.lastOrNull { it.sessionId == null }?.takeIf { asksInThisReply.size <= 1 }
            else -> sameAsk.lastOrNull()
        }
        val chips = message.card?.strings("chips").orEmpty()
        val labels = ask?.card.chipLabels()
        val uniqueAskScope = asksInThisReply.size == 1 && ask != null
        // A chip is labelled from the question card first, then from chipLabel, which is tried
        // only when the ask has one session and a card was found. The inner return null leaves
        // answerWords entirely. Chips ["y"] with card label "Yes" and value 3 give "Yes · 3".
        val labelled = chips.map { code ->
            labels.firstOrNull { (chipCode, _) -> chipCode == code }?.second?.takeIf { it.isNotBlank() && it != code }
                ?: askId?.takeIf { uniqueAskScope }
                    ?.let { chipLabel(it, code) }
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && it != code }
                ?: return null
        }
        (labelled + listOfNotNull(plainValue(message.card?.get("value"))))
            .filter(String::isNotBlank)
            .joinToString(" · ")
            .takeIf(String::isNotBlank)
    } catch (e: Exception) {
        null
    }
}

/**
 * Pairs each chip's code with its trimmed label, using an empty string for a missing code; a null
 * card gives an empty list.
 */
private fun CmfObject?.chipLabels(): List<Pair<String, String>> =
    this?.objects("chips") { chip -> (chip.string("code") ?: "") to chip.string("label").orEmpty().trim() }.orEmpty()

/**
 * Whole doubles print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5"; a blank string and
 * any other value type give null.
 */
internal fun plainValue(value: CmfValue?): String? =
    when (value) {
        is CmfString -> value.value.trim().takeIf { it.isNotBlank() }
        is CmfInt -> value.value.toString()
        is CmfDouble -> value.value.toLong().takeIf { it.toDouble() == value.value }?.toString() ?: value.value.toString()
        else -> null
    }
