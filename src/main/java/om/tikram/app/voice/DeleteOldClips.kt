package om.tikram.app.voice

/**
 * Deletes clips older than the 7-unit cutoff from the captured owner's
 * store, passing along the set of active clip ids.
 */
fun deleteOldClips(captured: Pair<VoiceController.VoiceOwner, VoiceStore>, active: Set<String>) {
    // The 7 is passed through as is. Its unit is whatever deleteOlderThan uses.
    captured.second.deleteOlderThan(7, System.currentTimeMillis(), active)
}
