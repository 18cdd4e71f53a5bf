package om.tikram.app.voice

/**
 * Sweeps the store when an owner is bound, with no clip ids set aside.
 */
internal fun sweepOnBind(store: VoiceStore) {
    // The empty set exempts no clip id, unlike the sweeps after a send or a settings save.
    store.sweep(System.currentTimeMillis(), emptySet())
}
