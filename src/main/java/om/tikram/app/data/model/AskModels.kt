package om.tikram.app.data.model

/**
 * Takes [incoming] but keeps this message's [Transcript] and [AnswerTurnStatus]
 * where they are better. For the transcript, a non-null value wins, and a
 * non-pending status wins over a pending one; otherwise [incoming]'s is used.
 * For the turn, [incoming]'s is used unless it is null or it is a "thinking"
 * turn with the same id as this message's "failed" one.
 */
fun Message.keepingTranscript(incoming: Message): Message {
    val transcript = when {
        this.transcript == null -> incoming.transcript
        incoming.transcript == null -> this.transcript
        // A pending transcript never replaces a settled one; two settled or two pending
        // transcripts take incoming's.
        this.transcript.status == "pending" && incoming.transcript.status != "pending" ->
            incoming.transcript
        this.transcript.status != "pending" && incoming.transcript.status == "pending" ->
            this.transcript
        else -> incoming.transcript
    }
    val incomingTurn = incoming.answerTurn
    val turn = if (incomingTurn == null) {
        answerTurn
    } else if (answerTurn?.id == incomingTurn.id &&
        answerTurn?.status == "failed" &&
        incomingTurn.status == "thinking"
    ) {
        // Keeps a failed turn from going back to thinking when the same id comes in again.
        answerTurn
    } else {
        incomingTurn
    }
    // All other fields come from incoming; only transcript and turn are merged.
    return incoming.copy(
        transcript = transcript,
        answerTurn = turn,
    )
}
