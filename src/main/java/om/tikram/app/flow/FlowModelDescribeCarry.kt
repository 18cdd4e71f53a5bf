package om.tikram.app.flow

import om.tikram.app.data.model.UserContext
import om.tikram.app.feature.ask.ProblemTree

// A request begun in the wrong household can be started again in another one from the location
// card: the customer's words and photos go with it (a video does not, a voice note must be said
// again), bound to the household it is restarted in.

/** Whether the open request holds media the restart cannot take along. */
val FlowModel.describeCarryHasUnsupportedMedia: Boolean
    get() = photoIsVideo || retainedAskMedia?.shots.orEmpty().any { it.kind == "video" }

/** Whether the voice note of the restarted request must be recorded again. */
val FlowModel.describeCarryRequiresVoiceRerecord: Boolean
    get() = describeCarry?.requiresVoiceRerecord == true

/** The customer backed out of the restart: nothing is carried. */
fun FlowModel.discardDescribeCarry() {
    describeCarry = null
}

/** The job's place is saved in this household, so nothing waits to be carried elsewhere. */
fun FlowModel.clearDescribeCarryAfterLocationConfirmed() {
    describeCarry = null
}

/**
 * Starts the open request again in [target]'s household: the active context moves there and its
 * Describe entry opens holding the customer's words and photos. Only an explicit action of the
 * responsible customer restarts; false when there is nothing to carry or no household to carry it
 * to.
 */
fun FlowModel.restartDescribeEntryInContext(
    tree: ProblemTree,
    target: UserContext,
    explicitResponsibleCustomerAction: Boolean,
    go: (String) -> Unit,
): Boolean {
    if (!explicitResponsibleCustomerAction || target.kind != "customer" || target.householdId.isNullOrBlank()) return false
    val session = backend.session.state.value
    val owner = session.verifiedUserId ?: return false
    val active = backend.contexts.active.value ?: return false
    // The carried problem must still be one the picker knows.
    val path = (askProblemPath ?: pickedPath)?.takeIf { tree.node(it) != null } ?: return false
    val words = typed ?: describeText ?: describeEntryDraft
    val shots = retainedAskMedia?.shots.orEmpty().filter { it.kind != "video" }
    val carry = DescribeCarrySnapshot(
        problemPath = path,
        text = words,
        photos = shots,
        ownerId = owner,
        authGeneration = session.authGeneration,
        contextKey = active.key,
        householdId = active.householdId ?: return false,
        contextVersion = backend.contexts.selectionVersion,
        requiresVoiceRerecord = openingVoiceMessageId != null,
    )
    switchContext(target) {
        // After the switch: the flow state of the old household is gone, the carry is bound anew.
        val bound = carry.rebound(target, backend.contexts.selectionVersion)
        describeCarry = bound
        askProblemPath = bound.problemPath
        describeEntryDraft = bound.text
        composerExtraAttachments = bound.photos
        describeEntryRequired = true
        go("ak-describe")
    }
    return true
}
