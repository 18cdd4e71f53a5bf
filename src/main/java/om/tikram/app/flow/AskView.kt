package om.tikram.app.flow

import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.ask.ChatLine
import om.tikram.app.voice.VoiceNotes

/** Whether this message is a voice note. */
internal val Message.isVoice: Boolean get() = VoiceNotes.isVoice(this)

/** The ASK flow's view of one conversation: its messages and the
 *  facts drawn from them. */
class AskView(
    remote: Remote<out List<Message>>,
    val messages: List<Message>,
    /** The chain's spec, when it resolves. */
    val spec: JobSpec?,
    /** The chain's id. */
    val specId: String?,
    /** The spec's own outcome, kept apart from the messages. */
    val specRemote: Remote<JobSpec?> = Remote.Loading,
    /** Ids of question cards that failed in this chain. */
    val failedQuestionIds: Set<String> = emptySet(),
) {
    /**
     * Narrows the out-projected type so callers see Remote<List<Message>>; no value is converted.
     */
    val remote: Remote<List<Message>> = @Suppress("UNCHECKED_CAST") (remote as Remote<List<Message>>)

    /** The newest question, safety or price card. */
    val lastCard: Message? = messages.lastOrNull {
        it.kind == KIND_QUESTION || it.kind == KIND_SAFETY || it.kind == KIND_PRICE
    }
    /** The customer's first message: a voice note or non-blank text,
     *  not a card answer. */
    val firstCustomer: Message? = messages.firstOrNull {
        // Card answers are left out so a tapped answer never counts as the customer's first words.
        it.senderKind == "customer" && it.kind != "card_answer" &&
            (it.isVoice || !it.text.isNullOrBlank())
    }
    /** The first customer message's text, unless it was voice. */
    val firstCustomerText: String? = firstCustomer?.takeIf { !it.isVoice }?.text
    /** The first customer message's text, typed or transcribed, when
     *  not blank. */
    val firstCustomerWords: String? = firstCustomer?.text?.takeIf { it.isNotBlank() }

    /** The text of the newest non-blank message not sent by the customer. */
    val lastConciergeText: String? = messages.lastOrNull {
        it.senderKind != "customer" && !it.text.isNullOrBlank()
    }?.text

    /** The ids of the question cards, in order. */
    val questionIds: List<String> =
        messages.filter { it.kind == KIND_QUESTION }.mapNotNull { it.card?.string("question_ask_id") }

    /** The non-voice messages of [laterMessages], as chat lines. */
    val laterLines: List<ChatLine> = laterMessages()
        .filter { !it.isVoice }
        .map {
            ChatLine(
                it.text ?: "", me = it.senderKind == "customer",
                senderKind = it.senderKind,
            )
        }

    /** Voice notes and non-blank text or image messages, from the
     *  customer's first one on: that one kept when it is voice,
     *  dropped otherwise. */
    fun laterMessages(): List<Message> {
        // Blank text or image entries are dropped first, so the customer index below never lands
        // on one.
        val turn = messages.filter {
            it.isVoice || ((it.kind == "text" || it.kind == "image") && !it.text.isNullOrBlank())
        }
        val i = turn.indexOfFirst { it.senderKind == "customer" }
        // No customer message yet means no later lines, even when the concierge has written.
        if (i < 0) return emptyList()
        // A voice first message stays, since firstCustomerText is null for voice; a typed one is
        // dropped. E.g. customer text then concierge text gives just the concierge text.
        return if (turn[i].isVoice) turn.drop(i) else turn.drop(i + 1)
    }

    companion object {
        const val KIND_PRICE = "price_card"
        const val KIND_QUESTION = "question_card"
        const val KIND_SAFETY = "safety_card"
    }
}
