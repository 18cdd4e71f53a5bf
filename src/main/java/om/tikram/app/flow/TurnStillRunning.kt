package om.tikram.app.flow

/** Raised when a turn has not completed; carries the turn's id. */
class TurnStillRunning(val turnId: String) :
  IllegalStateException("The answer is taking too long or could not be completed. Try again.")
