package om.tikram.app.feature.roles

/** Every Me row except Version is tappable. */
fun meRowTappable(kind: MeRowKind): Boolean = kind != MeRowKind.Version

/**
 * The AI-help row's value ("state" or "state · version"); the version is
 * appended only when on and the version is not blank.
 */
fun aiHelpRowValue(
    state: String,
    on: Boolean,
    version: String?,
): String =
    if (on && !version.isNullOrBlank()) {
        "$state " + "\u00B7" + " $version"
    } else {
        // A null, empty or whitespace-only version, or on being false, gives the bare state.
        state
    }
