package om.tikram.app.voice

/**
 * Deletes all recordings in the captured owner's store, passing along the
 * set of active clip ids.
 */
fun deleteAllRecordings(captured: Pair<VoiceController.VoiceOwner, VoiceStore>, active: Set<String>) {
    // Acts only on the captured store, without consulting the controller's current owner.
    captured.second.deleteAll(active)
}
