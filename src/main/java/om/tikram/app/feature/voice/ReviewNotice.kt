package om.tikram.app.feature.voice

/** The one line that says what a review screen is showing and what to do about it. */
enum class ReviewNotice { None, NoWords, SendFailed, NotSentYet }
