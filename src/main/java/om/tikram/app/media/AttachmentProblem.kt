package om.tikram.app.media

/** Why a candidate attachment is not accepted. */
enum class AttachmentProblem { Empty, TooBig, TooLong, Unreadable }
