package om.tikram.app.flow

/** Whether the voice note of a request carried into another household must be recorded again. */
val FlowModel.describeCarryRequiresVoiceRerecord: Boolean
    get() = false
