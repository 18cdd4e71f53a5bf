package om.tikram.app.data.model

/** Phases of the vendor history view. */
enum class HistoryPhase { Hidden, Ask, EarlyNote, Ready, Summary, Added }
