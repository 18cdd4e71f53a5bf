package om.tikram.app.data.model

/** How a member wants [HomeHistoryMatch] results to be used. */
enum class HomeHistoryUse {
    /** Ask each time. */
    Ask,
    /** Always use the matched prior job without asking. */
    Always,
    /** Never use it. */
    Never,
}
