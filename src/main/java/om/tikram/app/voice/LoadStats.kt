package om.tikram.app.voice

/**
 * Reads the stats of the captured owner's store.
 */
internal fun loadStats(captured: Pair<VoiceController.VoiceOwner, VoiceStore>):
    Pair<Int, Long> {
    // Reads from the captured store only and returns its pair unchanged.
    return captured.second.stats()
}
