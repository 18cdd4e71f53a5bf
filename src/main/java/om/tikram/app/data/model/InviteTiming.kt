package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * Timing choice offered for an invitation: whether to ask, plus the texts
 * for the "now" and "wait" options.
 */
data class InviteTiming(
    val ask: Boolean,
    val reason: String?,
    val title: String?,
    val body: String?,
    val nowLabel: String?,
    val nowNote: String?,
    val waitLabel: String?,
    val waitNote: String?,
) {
    /** Whether the ask card should actually appear (ask set, title and both labels non-blank). */
    val askable: Boolean
        get() = ask && !title.isNullOrBlank() && !nowLabel.isNullOrBlank() && !waitLabel.isNullOrBlank()

    companion object {
        // ask is false unless the field reads as true, so null counts as false; reason and body
        // never affect askable.
        fun fromCmf(o: CmfObject): InviteTiming = InviteTiming(
            ask = o.bool("ask") == true,
            reason = o.string("reason"),
            title = o.string("title"),
            body = o.string("body"),
            nowLabel = o.string("now_label"),
            nowNote = o.string("now_note"),
            waitLabel = o.string("wait_label"),
            waitNote = o.string("wait_note"),
        )
    }
}
