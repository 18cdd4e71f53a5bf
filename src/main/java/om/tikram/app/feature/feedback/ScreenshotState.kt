package om.tikram.app.feature.feedback

/**
 * The single state a capture can leave the report in.
 */
enum class ScreenshotState { Attached, Removed, Withheld, Failed }
