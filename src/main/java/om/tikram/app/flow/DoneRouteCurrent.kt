package om.tikram.app.flow

/** True while [owner] still matches the signed-in user, the active context and the followed job. */
fun doneRouteCurrent(model: FlowModel, owner: JobMediaOwner): Boolean {
    val session = model.backend.session.state.value
    // A signed-out session never matches, whatever the owner holds.
    return session.signedIn &&
        owner.matches(
            session.verifiedUserId,
            session.authGeneration,
            model.backend.contexts.active.value?.ref?.key,
            model.jobId,
        )
}
