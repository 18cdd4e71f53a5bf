package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * What a filed concern produces, and what the success screen may confirm.
 * Each boolean receipt line shows only when its field is true; [immediate]
 * replaces the window line with the category-block line.
 */
data class ConcernAck(
    val id: String,
    val immediate: Boolean,
    val contactBlocked: Boolean,
    val windowDays: Int?,
    val aiCheck: Boolean,
    val logKept: Boolean,
) {
    /** The confirmed receipt lines, in display order. */
    fun confirmed(): List<ConcernReceiptLine> = buildList {
        // The order of these adds is the display order, and it matches the enum order.
        if (logKept) add(ConcernReceiptLine.Logged)
        if (contactBlocked) add(ConcernReceiptLine.ContactBlocked)
        // A category block replaces the window line. A null or zero window shows no line.
        if (immediate) add(ConcernReceiptLine.CategoryBlocked) else windowDays?.takeIf { it > 0 }
            ?.let { add(ConcernReceiptLine.Window) }
        if (aiCheck) add(ConcernReceiptLine.AiCheck)
    }

    /** True when any confirmation is missing, or when there is no category
     *  block and the pause window is shorter than seven days. */
    val partial: Boolean
        get() = !logKept || !contactBlocked || !aiCheck || (!immediate && (windowDays ?: 0) < 7)

    companion object {
        // Missing booleans fall back to an older key, then to false, so a reply lacking a field
        // reads as partial. A missing window_days stays null, which is also partial unless
        // blocked.
        fun fromCmf(o: CmfObject) = ConcernAck(
            id = o.reqString("id"),
            immediate = o.bool("category_blocked") ?: o.bool("immediate") ?: false,
            contactBlocked = o.bool("contact_blocked") ?: false,
            windowDays = o.int_("window_days"),
            aiCheck = o.bool("ai_check") ?: false,
            logKept = o.bool("log_kept") ?: o.bool("log") ?: false,
        )

        /** A local "filed" confirmation built from the request body, with
         *  every confirmation set. */
        fun filed(body: ConcernIn) = ConcernAck(
            id = "concern-" + body.clientConcernId.take(8),
            immediate = body.danger,
            contactBlocked = true,
            windowDays = ConcernRules.WINDOW_DAYS,
            aiCheck = true,
            logKept = true,
        )
    }
}
