package om.tikram.app.feature.ask

import androidx.compose.runtime.Stable

/**
 * A pending continuation offer for a chat turn that failed upstream.
 * [requestFromSeq] = the seq to request the continuation from; [messageId] =
 * the failed turn's message id; [failedTurnId] = the failed turn's id;
 * [kind] = the failure kind of the failed turn.
 */
@Stable // One Long + five Strings -- all immutable.
data class AnswerContinuationOffer(
    val threadId: String,
    val requestFromSeq: Long,
    val messageId: String,
    val clientMessageId: String,
    val failedTurnId: String,
    val kind: String,
)
