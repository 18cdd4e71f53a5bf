package om.tikram.app.data.model

const val DEV_CARD_SHEET_PREFIX = "dev://psp/card-sheet/"

/**
 * `true` when [token] looks like raw card material
 * (heuristic: 13–19 digits after stripping whitespace and dashes).
 */
fun looksLikeCardNumber(token: String): Boolean {
    // Only whitespace and dashes are removed, so any other separator makes the token non-digit and
    // not card-like.
    val digits = token.filter { !it.isWhitespace() && it != '-' }
    return digits.length in 13..19 && digits.all { it.isDigit() }
}

/**
 * Client token for a card-sheet `pay_partner` action, or `null` when `client_token` is
 * missing or looks like a card number, or the action points elsewhere. A
 * `dev://psp/card-sheet/{id}` url must carry the same id as `client_token`.
 */
fun PspAction.cardSheetToken(): String? {
    val raw = clientToken?.trim().orEmpty()
    if (raw.isEmpty() || looksLikeCardNumber(raw)) return null
    val url = this.url?.trim().orEmpty()
    // Web URLs never yield a card-sheet token.
    if (url.startsWith("http://") || url.startsWith("https://")) {
        return null
    }
    if (url.startsWith(DEV_CARD_SHEET_PREFIX)) {
        val id = url.removePrefix(DEV_CARD_SHEET_PREFIX)
        // The id must be non-empty, match the trimmed client token exactly, and not look like a
        // card number.
        return raw.takeIf { id.isNotEmpty() && id == raw && !looksLikeCardNumber(id) }
    }
    // Any other non-empty URL is rejected; only an absent URL falls through to the kind check.
    if (url.isNotEmpty()) return null
    val k = kind?.trim()?.lowercase().orEmpty()
    // With no URL, a blank kind or "sheet" (case-insensitive) accepts the token.
    if (k.isNotEmpty() && k != "sheet") {
        return null
    }
    return raw
}
