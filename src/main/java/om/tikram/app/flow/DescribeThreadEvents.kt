package om.tikram.app.flow

import om.tikram.app.data.model.Job
import om.tikram.app.data.model.Message
import om.tikram.app.design.AppLanguage
import om.tikram.app.feature.ask.PhotoNote
import om.tikram.app.voice.VoiceNotes

/** Event code on a thread offer's admin system reason; see [DescribeRow.Round]. */
const val ROUND_OFFER_RECEIVED = "offer_received"

/** Event code for the offer the customer chose; see [DescribeRow.Round]. */
const val ROUND_OFFER_CHOSEN = "offer_chosen"

/** The invite round is cancelled. */
const val ROUND_CANCELLED = "round_cancelled"

/**
 * The event code on the admin system reason posted beside a booking made
 * from a "book again" tap; see [DescribeRow.Repeat].
 */
const val REPEAT_BOOKED = "repeat_booked"

/**
 * Languages the repeat-booking view has copy for. Any other app language
 * shows no line at all rather than English.
 */
val REPEAT_BOOKED_LANGUAGES = setOf("en")

/**
 * The [DescribeRow.Round] a thread message carries, if it is one of the
 * three round system events the renderer knows. Admin system events only.
 */
fun roundEventOf(message: Message): DescribeRow.Round? {
    if (message.kind != "system_event" || message.senderKind != "system") return null
    val card = message.card ?: return null
    val code = card.string("code") ?: return null
    // Without a non-blank round id, the message is not a round event.
    val inviteRoundId = card.string("invite_round_id")?.takeIf { it.isNotBlank() } ?: return null
    val offerId = card.string("offer_id")?.takeIf { it.isNotBlank() }
    // Each code has a fixed shape. Received and chosen need an offer id, and cancelled must have
    // none. A card that breaks its code's shape yields null and is not treated as a round.
    return when (code) {
        "offer_received", "offer_chosen" -> if (offerId != null) {
            DescribeRow.Round(message.id, code, inviteRoundId, offerId)
        } else {
            null
        }
        "round_cancelled" -> if (offerId == null) {
            DescribeRow.Round(message.id, code, inviteRoundId, null)
        } else {
            null
        }
        else -> null
    }
}

/**
 * The [DescribeRow.Repeat] a thread message carries, if it is the repeat-
 * booking system reason naming a repeat offer and a job.
 */
fun repeatEventOf(message: Message): DescribeRow.Repeat? {
    if (message.kind != "system_event" || message.senderKind != "system") return null
    val card = message.card ?: return null
    if (card.string("code") != REPEAT_BOOKED) return null
    // The repeat offer id is required but not kept. The job id comes from the message, not the
    // card.
    if (card.string("repeat_offer_id").isNullOrBlank()) return null
    val jobId = message.jobId?.takeIf { it.isNotBlank() } ?: return null
    return DescribeRow.Repeat(message.id, jobId)
}

/**
 * The client-facing "your booking is confirmed" line for a [DescribeRow.Repeat].
 * Returns null when [job] does not carry the booking the reason names, when
 * no pro name resolves, or when [language] has no supported string (see
 * [REPEAT_BOOKED_LANGUAGES]).
 */
internal fun repeatBooked(
    row: DescribeRow.Repeat,
    job: Job?,
    language: String,
): RepeatBooked? {
    // A job loaded for some other booking gives no line rather than the wrong one.
    if (job == null || job.id != row.jobId) return null
    // The device language is mapped first, and a result outside the supported set returns null.
    if (AppLanguage.fromDevice(language) !in REPEAT_BOOKED_LANGUAGES) return null
    val serviceName = proDisplayName(job.technician?.displayName, job.merchantName)
        .takeIf { it.isNotEmpty() } ?: return null
    // A blank slot label becomes null, so the line still shows, just without a slot.
    val slotLabel = offeredSlotLabel(job.window, language).takeIf { it.isNotBlank() }
    return RepeatBooked(pro = serviceName, time = slotLabel)
}

/** The photo or video held on screen after you send one, or null if there is none. */
internal fun FlowModel.pendingPhoto(): PendingPhoto? =
    if (photoMediaId == null && photoLocalUri == null && !photoIsVideo) null
    else PendingPhoto(photoLocalUri, photoRemoteUrl, photoMediaId, photoCaption, photoSentAt, photoIsVideo)

/**
 * The slot/picker key for a still the thread renders.
 *
 * Photos are identified by their server `media_id`, then by their device uri,
 * and only then by the row index.
 */
internal fun describePhotoKey(note: PhotoNote, index: Int): String {
    // The row index is the last resort, so that key changes if the row moves.
    val anchor = note.mediaId ?: note.localUri ?: "row-$index"
    return "describe-photo:$anchor"
}

/**
 * The optimistic texts this thread should still render: the [pending] ones
 * whose message label no server message has echoed.
 *
 * Matching is by `client_message_id` first, and by trimmed text for a
 * customer message that arrived unlabeled. Failed rows are kept unless their
 * id was echoed, so they stay visible and can be retried.
 *
 * Each unlabeled message consumes at most one pending row, so a re-sent
 * identical text is not immediately swallowed by its twin.
 */
internal fun unconfirmedTexts(
    messages: List<Message>,
    pending: List<OptimisticText>,
): List<OptimisticText> {
    if (pending.isEmpty()) return emptyList()
    // Ids echoed by any message count, whatever its sender.
    val echoedIds = messages.mapNotNullTo(mutableSetOf()) { it.clientMessageId }
    // This list is mutable so each unlabeled message is used up by one pending row. With two
    // pending "hi" sends and one unlabeled "hi", one pending row is still returned.
    val unlabeledCustomerWords = messages
        .filter { it.senderKind == "customer" && it.clientMessageId == null &&
            (it.kind == "text" || it.kind == "image") }
        .mapNotNull { it.text?.trim()?.takeIf(String::isNotEmpty) }
        .toMutableList()
    return pending.filter { row ->
        if (row.clientMessageId in echoedIds) return@filter false
        // A failed row skips the text match, so only an echoed client id removes it.
        if (row.failed) return@filter true
        // This is an exact match against the trimmed message text. The pending text itself is not
        // trimmed here.
        val match = unlabeledCustomerWords.indexOf(row.text)
        if (match >= 0) {
            unlabeledCustomerWords.removeAt(match)
            false
        } else true
    }
}

/** Build the thread-ready [PhotoNote] for a still. */
private fun photoNoteOf(
    pending: PendingPhoto?,
    mediaKinds: Map<String, String>,
    photoLabel: String,
    timeOf: (String?) -> String,
    message: Message?,
    optimistic: Boolean,
    mediaId: String? = null,
    /** Paint the customer's caption over this still. Only the first still of a
     *  multi-photo message does. */
    includeCaption: Boolean = true,
): PhotoNote {
    // The id this still addresses: the one passed in, else the message's first
    // media id, else (for the optimistic row) the pending photo's id.
    val id = mediaId ?: message?.mediaIds?.firstOrNull() ?: if (optimistic) pending?.mediaId else null
    // Whether this row is the pending photo: the optimistic row, or a message
    // still whose id matches the pending one.
    val isPending = pending != null && !pending.video &&
        (optimistic || (id != null && id == pending.mediaId))
    val kind = id?.let { mediaKinds[it] }
    val video = kind == "video"
    // A still with an unknown kind is not loaded unless it is the pending photo, which has local
    // data.
    val known = isPending || kind == "video" || kind == "image"
    // The caption order is the message text (first still only), then the pending caption, then the
    // label.
    val caption = (if (includeCaption) message?.text?.trim()?.takeIf(String::isNotEmpty) else null)
        ?: (if (isPending) pending?.caption?.trim()?.takeIf(String::isNotEmpty) else null)
        ?: photoLabel
    // The pending photo's time is used only when this still is the pending one.
    val sentAt = message?.sentAt ?: if (isPending) pending?.sentAt else null
    return PhotoNote(
        caption = caption,
        time = timeOf(sentAt),
        localUri = pending?.localUri.takeIf { isPending },
        remoteUrl = pending?.remoteUrl.takeIf { isPending },
        mediaId = id,
        video = video,
        mediaTypeResolved = known,
    )
}

/** A customer message carrying at least one still or video. */
private fun isStill(message: Message): Boolean =
    message.senderKind == "customer" && message.mediaIds.isNotEmpty() &&
        (message.kind == "video" || message.kind == "image" || message.kind == "text")

fun describeLayout(
    messages: List<Message>,
    typed: String?,
    pending: PendingPhoto?,
    photoLabel: String,
    // Formats a message's sent_at stamp for display.
    timeOf: (String?) -> String = { "" },
    // When the opening row is a photo, lead with the typed words and keep the
    // photo in the thread below them.
    openingTextFirst: Boolean = false,
    // Each send's own words, to be matched against [messages] — see
    // [unconfirmedTexts]. Empty is a thread with nothing held.
    pendingTexts: List<OptimisticText> = emptyList(),
    // Media id → kind ("image" or "video").
    mediaKinds: Map<String, String> = emptyMap(),
    // Scope passed on to the adjacent question echo lookup.
    threadScope: String? = null,
    // Inputs for the cancellation event lines.
    cancellationJob: Job? = null,
    cancellationHomeIdWithPriceAccess: String? = null,
    canSeeCancellationHomePrices: Boolean = false,
): DescribeLayout {
    // Canonical answers first, then one row per message id.
    val ordered = canonicalAnswers(messages)
        .distinctBy(Message::id)

    // This runs on the deduplicated list, so a repeated message id cannot hide a neighbour twice.
    val adjacentQuestionEchoes = adjacentQuestionEchoMessageIds(ordered, threadScope, ::questionWords)
    // Only cards whose words resolve count as visible. A narrative for a card that renders nothing
    // is still shown.
    val visibleQuestionIds = ordered.asSequence()
        .filter { it.kind == "question_card" && questionWords(it) != null }
        .mapNotNull { it.card?.string("question_ask_id")?.takeIf(String::isNotBlank) }
        .toSet()

    // The customer's card answers that render something: words, or a still.
    // Their ids and send keys decide which plain-text answer echoes to drop.
    val renderedCardAnswers = ordered.filter {
        // A throw from answerWords counts as having no words, so one bad answer cannot break the
        // filter.
        it.kind == "card_answer" && it.senderKind == "customer" &&
            (runCatching { answerWords(it, ordered) }.getOrNull()?.isNotBlank() == true ||
                it.card?.string("media_id") != null || it.mediaIds.isNotEmpty())
    }
    // A send key needs both a question id and a client id. Answers missing either can still be
    // matched by id through the map below.
    val cardAnswerSendKeys = renderedCardAnswers.mapNotNull {
        val questionId = it.card?.string("question_ask_id")?.takeIf(String::isNotBlank)
        val clientMessageId = it.clientMessageId?.takeIf(String::isNotBlank)
        if (questionId == null || clientMessageId == null) null else questionId to clientMessageId
    }.toSet()
    // Answers without a question id group under null and are never looked up, since the lookup key
    // is non-blank.
    val cardAnswerIdsByQuestion = renderedCardAnswers
        .groupBy { it.card?.string("question_ask_id") }
        .mapValues { (_, rows) -> rows.mapTo(mutableSetOf()) { it.id } }

    // This set fills as the filter walks the list, so the first narrative for a question is kept
    // and later ones are dropped.
    val seenQuestionNarratives = HashSet<String>()
    val threaded = ordered.filter { message ->
        if (message.id in adjacentQuestionEchoes) return@filter false

        val card = message.card
        val questionAskId = card?.string("question_ask_id")
        // A concierge question narrative is shown once, and not at all when its
        // question card is visible.
        if (
            message.senderKind == "concierge" &&
                message.kind == "text" &&
                card?.string("step") == "question" &&
                !questionAskId.isNullOrBlank() &&
                (questionAskId in visibleQuestionIds || !seenQuestionNarratives.add(questionAskId))
        ) {
            // This is a duplicate, or its card already shows the question.
            return@filter false
        }

        // Drop customer answer text that only echoes a rendered card answer.
        val isAnswerEcho = message.senderKind == "customer" &&
            message.kind == "text" &&
            card?.string("step") == "answer" &&
            !questionAskId.isNullOrBlank() &&
            message.mediaIds.isEmpty() &&
            (generatedAnswerEcho(
                message = message,
                questionId = questionAskId,
                answerIds = cardAnswerIdsByQuestion[questionAskId].orEmpty(),
            ) || message.clientMessageId?.let { questionAskId to it } in cardAnswerSendKeys)
        if (isAnswerEcho) return@filter false

        // This keep list has to match the branches in the rows builder below. A kept message that
        // matches no earlier branch renders through the else branch as plain text.
        VoiceNotes.isVoice(message) ||
            isStill(message) ||
            roundEventOf(message) != null ||
            repeatEventOf(message) != null ||
            message.kind == "question_card" ||
            message.kind == "card_answer" ||
            cancellationEventText(
                message,
                cancellationJob,
                cancellationHomeIdWithPriceAccess,
                canSeeCancellationHomePrices,
            ) != null ||
            ((message.kind == "text" || message.kind == "image") &&
                !message.text.isNullOrBlank() &&
                !isStill(message))
    }
    val rows = buildList<DescribeRow> {
        for (message in threaded) {
            when {
                // The order of the branches matters. A message that is a voice note and also
                // matches a later branch renders only as voice.
                VoiceNotes.isVoice(message) -> add(DescribeRow.Voice(message))

                // A question card renders as the question's words.
                message.kind == "question_card" -> questionWords(message)?.let { question ->
                    add(
                        DescribeRow.Text(
                            text = question,
                            me = false,
                            senderKind = message.senderKind,
                        ),
                    )
                }

                // Render the customer's own answer: its words, then any still it
                // carries. A malformed answer is skipped rather than crashing the
                // thread.
                message.kind == "card_answer" -> {
                    // If the photo step throws after the text row was added, that text row stays
                    // in place.
                    try {
                        val words = answerWords(message, ordered)
                        if (!words.isNullOrBlank()) {
                            add(
                                DescribeRow.Text(
                                    text = words,
                                    me = true,
                                    senderKind = message.senderKind,
                                ),
                            )
                        }
                        // A photo/video answer carries the still by reference; a pick
                        // with no still shows only its words.
                        val mediaId = message.card?.string("media_id") ?: message.mediaIds.firstOrNull()
                        if (mediaId != null) {
                            val kind = mediaKinds[mediaId]
                            // A media id with no known kind renders without loading media.
                            val video = kind == "video"
                            add(
                                DescribeRow.Photo(
                                    PhotoNote(
                                        caption = words ?: photoLabel,
                                        time = timeOf(message.sentAt),
                                        mediaId = mediaId,
                                        video = video,
                                        mediaTypeResolved = video || kind == "image",
                                    ),
                                ),
                            )
                        }
                    } catch (_: Exception) {
                    }
                }

                roundEventOf(message) != null -> roundEventOf(message)?.let { add(it) }

                repeatEventOf(message) != null -> repeatEventOf(message)?.let { add(it) }

                // A still renders once per photo.
                isStill(message) -> {
                    // One photo row is made per media id, and only index 0 carries the message
                    // text as its caption.
                    message.mediaIds.forEachIndexed { index, mediaId ->
                        add(
                            DescribeRow.Photo(
                                photoNoteOf(
                                    pending = pending,
                                    mediaKinds = mediaKinds,
                                    photoLabel = photoLabel,
                                    timeOf = timeOf,
                                    message = message,
                                    optimistic = false,
                                    mediaId = mediaId,
                                    // Only the first still carries the caption.
                                    includeCaption = index == 0,
                                ),
                            ),
                        )
                    }
                }

                else -> {
                    val cancellationEventLine = cancellationEventText(
                        message = message,
                        job = cancellationJob,
                        authorizedStoredHomeId = cancellationHomeIdWithPriceAccess,
                        canSeeStoredHomePrices = canSeeCancellationHomePrices,
                    )
                    val text = cancellationEventLine ?: message.text.orEmpty()
                    val me = message.senderKind == "customer"
                    val senderKind = message.senderKind
                    // Only cancellation lines get a time stamp. The card's "at" is preferred over
                    // sentAt, and a blank result gives no meta.
                    val meta = cancellationEventLine?.let {
                        timeOf(message.card?.string("at") ?: message.sentAt).takeIf(String::isNotBlank)
                    }
                    add(
                        DescribeRow.Text(
                            text = text,
                            me = me,
                            senderKind = senderKind,
                            time = meta,
                        ),
                    )
                }
            }
        }

        // The photo we sent, held until its server id arrives. A sent photo that
        // already came back on [messages] belongs to the message rows above and
        // must not draw twice.
        val echoed = pending?.mediaId?.let { id -> messages.any { id in it.mediaIds } } ?: false
        // Echo detection scans the raw messages, not the filtered thread. A video is never drawn
        // here, and neither is a pending photo that has neither a uri nor an id.
        if (pending?.video == false && !echoed && (pending.localUri != null || pending.mediaId != null)) {
            add(
                DescribeRow.Photo(
                    photoNoteOf(
                        pending = pending,
                        mediaKinds = mediaKinds,
                        photoLabel = photoLabel,
                        timeOf = timeOf,
                        message = null,
                        optimistic = true,
                    ),
                ),
            )
        }
    }

    // Whitespace-only typed text counts as nothing typed.
    val word = typed?.trim()?.takeIf(String::isNotEmpty)
    // This matches against the raw messages, not the filtered thread.
    val waiting = unconfirmedTexts(messages = messages, pending = pendingTexts)

    if (rows.isEmpty()) {
        return placeWaiting(DescribeLayout(typed = word, openingPhoto = null, later = emptyList()), waiting, messages, word)
    }

    val first = rows.indexOfFirst { it.isCustomerRow }
    // With no customer row, the typed words open the layout and every row goes to the timeline.
    if (first < 0) {
        return placeWaiting(
            DescribeLayout(typed = word, openingPhoto = null, later = rows),
            waiting,
            messages,
            word,
        )
    }
    val base = rows[first]

    return placeWaiting(
    when (base) {
        is DescribeRow.Photo -> {
            val caption = base.note.caption
            // When the typed words equal the photo's caption, the photo still leads, so the same
            // words are not shown twice.
            if (openingTextFirst && word != null && word != caption) {
                // The words lead, so the photo sits below them in the thread.
                val later = buildList<DescribeRow> {
                    add(base)
                    // Only the customer's own bubble with exactly these words is dropped. Other
                    // rows are kept.
                    rows.drop(first + 1).forEach { row ->
                        // Drop the customer's echo of the words that already lead.
                        if (row !is DescribeRow.Text || !row.me || row.text != word) add(row)
                    }
                }
                DescribeLayout(typed = word, openingPhoto = null, later = later)
            } else {
                // The photo leads, and the typed words follow unless they are its caption.
                DescribeLayout(
                    typed = null,
                    openingPhoto = base.note,
                    later = withPendingText(word, rows.drop(first + 1), skipTyped = caption),
                )
            }
        }
        is DescribeRow.Voice -> DescribeLayout(
            typed = null,
            openingPhoto = null,
            later = withPendingText(word, rows.drop(first), skipTyped = null),
        )
        is DescribeRow.Text -> DescribeLayout(
            typed = word ?: base.text,
            openingPhoto = null,
            later = if (word != null && word != base.text.trim()) rows.drop(first) else rows.drop(first + 1),
        )
        // A round event carries no customer message, so the opening stays the
        // typed text (if any) and every row is part of the timeline.
        is DescribeRow.Round -> DescribeLayout(typed = word, openingPhoto = null, later = rows)
        // The repeat-booking reason carries no customer message either.
        is DescribeRow.Repeat -> DescribeLayout(typed = word, openingPhoto = null, later = rows)
    },
    waiting,
    messages,
    word,
)
}

/**
 * Photo rows come only from customer stills or the pending photo, so they always count.
 */
private val DescribeRow.isCustomerRow: Boolean
    get() = when (this) {
        is DescribeRow.Text -> me
        is DescribeRow.Voice -> message.senderKind == "customer"
        is DescribeRow.Photo -> true
        // System events never open a customer message.
        is DescribeRow.Round -> false
        is DescribeRow.Repeat -> false
    }

/**
 * Show the typed text as a sent bubble at the end of the thread, unless it is
 * [skipTyped] or the thread already holds it as the customer's own bubble.
 */
private fun withPendingText(text: String?, thread: List<DescribeRow>, skipTyped: String?): List<DescribeRow> {
    if (text == null || text == skipTyped) return thread
    // This avoids a second bubble when the thread already shows the typed words as the customer's
    // own.
    if (thread.any { row -> row is DescribeRow.Text && row.me && row.text == text }) {
        return thread
    }
    return thread + DescribeRow.Text(text = text, me = true)
}

/**
 * Put the customer's own unconfirmed words back on screen.
 *
 * The opening text, when no customer message carries it yet, consumes one
 * matching send; a failed one becomes [DescribeLayout.typedFailedId]. The
 * held typed words, when the thread already shows them as the customer's
 * bubble, consume one matching send too; a failed one stamps that bubble.
 * Every other send is appended as a bubble, with its id when it failed.
 */
private fun placeWaiting(
    base: DescribeLayout,
    pending: List<OptimisticText>,
    messages: List<Message>,
    typed: String?,
): DescribeLayout {
    if (pending.isEmpty()) return base
    val openingText = base.typed
    // The opening is matched against a send only while no customer message carries it yet.
    var suppressOpening = openingText != null && !customerSaid(messages, openingText)
    // Slot suppression applies only to typed words that differ from the opening, are not yet on
    // the server, and already show as the customer's bubble in the thread.
    var suppressSlot = typed != null && typed != openingText &&
        !customerSaid(messages, typed) &&
        base.later.any { it is DescribeRow.Text && it.me && it.text == typed }

    var failedOpening: String? = null
    val thread = base.later.toMutableList()

    // Each suppression flag is used up by the first matching send. Any later identical sends are
    // appended as bubbles.
    pending.forEach { send ->
        if (suppressOpening && send.text == openingText) {
            suppressOpening = false
            // A failed opening send is surfaced on the layout, not as a bubble.
            if (send.failed) failedOpening = send.clientMessageId
            return@forEach
        }
        if (suppressSlot && typed != null && send.text == typed) {
            suppressSlot = false
            // The echo bubble already on screen takes the failure stamp, and no new bubble is
            // added.
            if (send.failed) stampFailedEcho(thread, typed, send.clientMessageId)
            return@forEach
        }
        thread += DescribeRow.Text(
            text = send.text,
            me = true,
            // A failed send keeps its id so the customer can retry it.
            failedId = send.clientMessageId.takeIf { send.failed },
        )
    }
    return base.copy(later = thread, typedFailedId = failedOpening)
}

/** Mark the last unfailed in-thread bubble carrying [text] as the row whose send failed. */
private fun stampFailedEcho(thread: MutableList<DescribeRow>, text: String, failedId: String) {
    // Picking the last bubble that has not failed leaves earlier failed stamps on identical texts
    // untouched.
    val index = thread.indexOfLast { row ->
        row is DescribeRow.Text && row.me && row.text == text && row.failedId == null
    }
    if (index >= 0) {
        thread[index] = DescribeRow.Text(text = text, me = true, failedId = failedId)
    }
}

/** Whether a customer text or image message already carries [text]. */
private fun customerSaid(messages: List<Message>, text: String): Boolean =
    messages.any { it.senderKind == "customer" && it.text?.trim() == text && (it.kind == "text" || it.kind == "image") }
