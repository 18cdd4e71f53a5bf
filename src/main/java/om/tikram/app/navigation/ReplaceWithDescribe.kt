package om.tikram.app.navigation

/** Replaces the current route with the describe step. */
internal fun replaceWithDescribe(replace: (String) -> Unit) {
    // This literal equals [MainFlow.DESCRIBE]; both must change together.
    replace("ak-describe")
}
