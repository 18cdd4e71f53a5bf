package om.tikram.app.flow

/** Runs a current proposal call inside its captured authentication generation */
suspend fun withAuthGenerationCall(
  model: FlowModel,
  requestAuthGeneration: Long?,
  current: () -> Boolean,
  call: suspend () -> Unit,
): Boolean =
  model.backend.ask.withAuthGeneration(requestAuthGeneration!!) {
    // requestAuthGeneration must be non-null, and the currency check runs inside that generation.
    requestCurrentCall(current, call)
  }
