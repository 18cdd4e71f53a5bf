package om.tikram.app.voice

/**
 * Sweeps the store after a send, passing along the set of active clip ids.
 */
internal fun sweepAfterSend(store: VoiceStore, active: Set<String>) {
    // The reference time is taken at call time, and the active ids are passed through unchanged.
    store.sweep(
        System.currentTimeMillis(),
        active
    )
}
