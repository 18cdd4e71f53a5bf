package om.tikram.app.voice

/**
 * Sweeps the captured owner's store after the 'keep on phone' setting is
 * saved, passing along the set of active clip ids.
 */
fun saveKeepOnPhone(captured: Pair<VoiceController.VoiceOwner, VoiceStore>, active: Set<String>) {
    // Uses the current wall-clock time as the sweep's reference and passes the active ids through.
    captured.second.sweep(System.currentTimeMillis(), active)
}
