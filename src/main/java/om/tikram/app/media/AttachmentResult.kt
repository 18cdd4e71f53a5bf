package om.tikram.app.media

/** The outcome of taking a candidate in. */
sealed class AttachmentResult {
    /**
     * Ready always holds the accepted attachment, and Refused always holds its reason.
     */
    class Ready(val attachment: Attachment) : AttachmentResult()
    class Refused(val problem: AttachmentProblem) : AttachmentResult()
}
