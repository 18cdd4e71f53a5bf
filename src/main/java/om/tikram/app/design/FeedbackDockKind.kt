package om.tikram.app.design

/**
 * Which kind of slot is hosting the dock's anchor.
 */
enum class FeedbackDockKind {
    /** Inline on the home screen. */
    HomeInline,

    /** Inside a footer strip. */
    Footer,

}
