/*
 * Holds the inputs an assessment correction was staged from; the private constructor makes capture
 * the only way in, and it copies both lists so later edits to the caller's lists do not reach the
 * snapshot.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Message
import om.tikram.app.media.Attachment

/**
 * Snapshot of the ask inputs; the lists are copied when captured.
 */
class ProblemCorrectionSource private constructor(
    val fence: ProblemCorrectionFence,
    val text: String?,
    val voice: Attachment?,
    val photos: List<Attachment>,
    val acceptedAnswers: List<Message>
) {
    companion object {
        fun capture(
            fence: ProblemCorrectionFence,
            text: String?,
            voice: Attachment?,
            photos: List<Attachment>,
            acceptedAnswers: List<Message>
        ) = ProblemCorrectionSource(
            fence,
            text,
            voice,
            photos.toList(),
            acceptedAnswers.toList()
        )
    }
}
