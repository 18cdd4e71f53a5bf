package om.tikram.app.feature.match

/** The sheet's scope: the category the team is flashed into, or every Tikram team. */
enum class ReviewScope {
    Category,
    /**
     * Its tab count comes from allCount, and allRating defaults to rating unless set separately.
     */
    All,
}
