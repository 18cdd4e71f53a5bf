package om.tikram.app.feature.roles

import java.util.Locale
import java.util.concurrent.CancellationException
import om.tikram.app.data.model.Home

// Home line helpers for the "Me" screen's top card, kept as pure functions outside the composable.
//
// The literal "Our Nodes Home" is treated as an unset placeholder rather than a real place: every
// caller must treat it exactly like no saved place at all.

private fun cleanPlace(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() && !isUnsetHomePhrase(it) }

/**
 * `true` when [text] is the unset-home placeholder rather than a real place, ignoring case,
 * apostrophes and runs of whitespace.
 */
fun isUnsetHomePhrase(text: String): Boolean {
    // Example: "Our   Node’s Home" becomes "our nodes home" after folding, so it counts as the
    // placeholder.
    val folded = text.trim()
        // Curly apostrophes fold to the straight one, then all apostrophes are dropped.
        .replace('\u2019', '\'')
        .replace('\u2018', '\'')
        .replace("'", "")
        .lowercase()
        .replace(Regex("\\s+"), " ")
    return folded == "our nodes home"
}

/** Both parts go through [cleanPlace]; returns `null` when neither is set. */
fun meHomePlace(wilayat: String?, area: String?): MeHomePlace? {
    val w = cleanPlace(wilayat)
    val a = cleanPlace(area)
    // If one part is set, a place is still returned, with the other part `null`.
    if (w == null && a == null) return null
    return MeHomePlace(area = a, wilayat = w)
}

/**
 * One place line: `area, wilayat` when both are set, otherwise whichever is present, or `null` when
 * neither is.
 */
fun meHomeLine(area: String?, wilayat: String?): String? {
    // Example: area " Qurum " with wilayat "Our Nodes Home" gives "Qurum".
    val line = listOfNotNull(cleanPlace(area), cleanPlace(wilayat)).joinToString(", ")
    // Never let the joined line itself be the placeholder.
    return line.takeIf { it.isNotEmpty() && !isUnsetHomePhrase(it) }
}

/**
 * Reads the signed-in account's home, folding any [Exception] into [MeHomeLoad.Failed].
 * [CancellationException] is rethrown so cancellation keeps working.
 */
suspend fun loadMeHome(read: suspend () -> Home?): MeHomeLoad =
    try {
        MeHomeLoad.Loaded(read())
    } catch (error: CancellationException) {
        // This must come before the `Exception` catch, because `CancellationException` is itself
        // an `Exception`. Otherwise a cancelled read would turn into `Failed` and show Retry.
        throw error
    } catch (error: Exception) {
        MeHomeLoad.Failed(error)
    }

/** Which line the top card's address slot shows for the given load state. */
fun meHomeLineKind(
    load: MeHomeLoad,
    placeLine: String?,
    canEdit: Boolean,
): MeHomeLineKind = when (load) {
    // Neither Retry nor Add shows until the read has finished.
    MeHomeLoad.Loading -> MeHomeLineKind.Hidden
    is MeHomeLoad.Failed -> MeHomeLineKind.Retry
    is MeHomeLoad.Loaded -> when {
        placeLine != null -> MeHomeLineKind.Place
        // The order matters. A readable place wins first, and only then does an existing home
        // suppress the Add prompt.
        load.home != null -> MeHomeLineKind.Hidden // has a home — just not one [cleanPlace] reads
        // A member who can't edit is offered nothing rather than an editor they cannot save from.
        canEdit -> MeHomeLineKind.AddHome
        else -> MeHomeLineKind.Hidden
    }
}

/** The cleaned [label], else [pinSetLine] when a pin is set, else `null`. */
fun meHomeFallbackLine(label: String?, pinSet: Boolean, pinSetLine: String): String? =
    cleanPlace(label) ?: if (pinSet) pinSetLine else null

/** Editing is only offered once the home has actually been loaded. */
fun meHomeMayEdit(load: MeHomeLoad, canEdit: Boolean): Boolean =
    canEdit && load is MeHomeLoad.Loaded

/** Title for the switcher: customers prefer the person name, others the display name. */
fun switcherTitle(customer: Boolean, personName: String?, displayName: String?, fallback: String): String {
    // Render trimmed text, and treat the unset-home placeholder as no display name.
    val person = personName?.trim()?.takeIf { it.isNotEmpty() }
    val named = displayName?.trim()?.takeIf { it.isNotEmpty() && !isUnsetHomePhrase(it) }
    // Each role falls back to the other name, then to [fallback].
    val story = if (customer) person ?: named else named ?: person
    return story ?: fallback
}
