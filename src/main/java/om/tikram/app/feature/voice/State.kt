package om.tikram.app.feature.voice

/**
 * Picks one notice line for the whole review screen. Order is priority order.
 */
fun reviewNotice(
    kind: ReviewKind,
    hasText: Boolean,
    sendFailed: Boolean,
    autoSend: Boolean,
): ReviewNotice = when {
    // A failure without auto-send outranks NoWords; with auto-send, NoWords comes first, then
    // NotSentYet.
    sendFailed && !autoSend -> ReviewNotice.SendFailed
    !hasText && (kind == ReviewKind.Words || kind == ReviewKind.Poor) -> ReviewNotice.NoWords
    sendFailed -> ReviewNotice.NotSentYet
    else -> ReviewNotice.None
}
