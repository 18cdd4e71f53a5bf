package om.tikram.app.data.model

/** The receipt confirmations, in the order they render; only true fields
 *  produce a line. */
enum class ConcernReceiptLine {
    /** The concern was logged. */
    Logged,

    /** Contact with the subject is blocked. */
    ContactBlocked,

    /** Immediate category block. */
    CategoryBlocked,

    /** `window_days` > 0, shown only when there is no category block. */
    Window,

    /** The concern is checked by AI. */
    AiCheck,
}
