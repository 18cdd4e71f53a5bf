package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A follow-up payment action from the API: its lowercase [kind], an optional
 * [url] and a [clientToken] for the payment sheet.
 */
data class PspAction(
    val kind: String?,
    val url: String?,
    val clientToken: String?,
) {
    /**
     * Every field is read as optional, so an action missing any of them still parses, with nulls
     * in its place.
     */
    companion object {
        fun fromCmf(o: CmfObject): PspAction = PspAction(
            kind = o.string("kind"),
            url = o.string("url"),
            clientToken = o.string("client_token"),
        )
    }
}
