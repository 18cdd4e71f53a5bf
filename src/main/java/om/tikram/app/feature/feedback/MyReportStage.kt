package om.tikram.app.feature.feedback

/** Where a report stands. */
enum class MyReportStage { Waiting, Received, OnIt, Handled, Answered }
