package om.tikram.app.flow

import om.tikram.app.data.model.ChatThread
import om.tikram.app.feature.ask.ProblemTree

// The ways into the ask: the home's composer and tiles, the problem picker, a care task, an open
// request of the jobs list, and a new request after a cancelled job.

/** Forgets the ask that was open, so the next one starts as a new request. */
internal fun FlowModel.startNewAsk() {
    forgetThread()
    invalidateTranscriptBinding()
    specId = null; specVersion = 0; specStatusSeen = null
    typed = null; describeDraft = ""; openingTextBeforePhoto = false
    pickedPath = null; askProblemPath = null; askTrade = null; askGroup = null
    photoMediaId = null; photoSentAt = null; photoSeen = false; photoIsVideo = false
    photoLocalUri = null; photoRemoteUrl = null; photoCaption = null
    questions.clear(); answers.clear()
    pickerSafetyText = null; pickerSafetyClass = null
    clearGasValveGate()
    gasAiringNote = false
    freshAskRequest = null
    conversationError = null
    optimisticTexts = emptyList(); optimisticCardAnswers = emptyList(); optimisticRetries.clear()
    understandDraftAction = null; awaitingCorrection = false
    cancelDescribeEntry()
    describeStartedThreadId = null; describeStartClientMessageId = null
    describeText = null; describeTextClientMessageId = null; describeTextAccepted = false
    describePhotoClientMessageId = null; describePhotoMediaIds = emptyList(); describePhotosAccepted = false
    describeSubmitClientMessageId = null; describeSubmitAccepted = false
    describeRecoveryState = null; describeRecoveryBusy = false; describeRecoveryFailure = false
    composerAttachment = null; composerExtraAttachments = emptyList()
    roundId = null; jobId = null
}

/**
 * Opens a new ask from the home: the conversation, with its composer open when [composer], and
 * the photo chooser over it when [cameraIntent].
 */
fun FlowModel.openAskFromHome(go: (String) -> Unit, composer: Boolean = false, cameraIntent: Boolean = false) {
    startNewAsk()
    if (cameraIntent) {
        openConversationAttachmentChooser(this)
    } else if (composer) {
        invalidateComposerDraft()
        composerOpen = true
    }
    go("ak-describe")
}

/**
 * Opens a new ask in [category] (a home tile the problem tree does not hold is passed as
 * [prefill]). [finished], [addHouse], [cancel], [fromCancel] and [withTech] say where the ask is
 * opened from: a finished setup, the home's tiles, a cancelled job; each opens a new request.
 */
fun FlowModel.openAsk(
    onDone: (String) -> Unit,
    finished: Boolean = false,
    prefill: String? = null,
    addHouse: Boolean = false,
    cancel: Boolean = false,
    category: String? = null,
    fromCancel: Boolean = false,
    withTech: Boolean = false,
) {
    startNewAsk()
    this.category = category ?: prefill ?: this.category
    onDone("ak-describe")
}

/** Opens the problem picker, at [categoryId] or at the catalogue's root. */
fun FlowModel.openProblem(go: (String) -> Unit, categoryId: String?) {
    startNewAsk()
    pickerParentId = categoryId
    // A new open: the equipment picker of an earlier one is gone, and the root entry runs again.
    equipmentPickerSession = null
    equipmentRootEntryPending = true
    equipmentRootEntryGeneration++
    go("ak-problem")
}

/**
 * The problem [key] was picked: the ask opens on the Describe entry for it, where the customer
 * describes it before the questions start.
 */
fun FlowModel.openComposerForPath(tree: ProblemTree, key: String, go: (String) -> Unit) {
    startNewAsk()
    if (tree.node(key) == null) return
    askProblemPath = key
    pickedPath = tree.label(key, language)
    category = tree.homeCategoryOf(key).key
    describeEntryRequired = true
    go("ak-describe")
}

/**
 * Books the care task of [problemPath]: the ask opens on its Describe entry with [opening] as the
 * words, and [history] (when the task was last done) after them.
 */
fun FlowModel.bookCare(tree: ProblemTree, problemPath: String, opening: String, history: String?, go: (String) -> Unit) {
    openComposerForPath(tree, problemPath, go)
    describeEntryDraft = listOfNotNull(opening, history).joinToString("\n")
}

/** Opens the open request [thread] of the jobs list where it stands. */
fun FlowModel.openOpenRequest(thread: ChatThread, tree: ProblemTree, go: (String) -> Unit) {
    startNewAsk()
    threadId = thread.id
    askFromSeq = -1L
    requestThreadHomeId = thread.homeId
    specId = thread.jobSpecId
    thread.problemPath?.let { path ->
        askProblemPath = path
        if (tree.node(path) != null) pickedPath = tree.label(path, language)
    }
    // A request still being described opens on its Describe entry.
    describeEntryRequired = thread.openState == ChatThread.OPEN_DESCRIBING
    go("ak-describe")
}
