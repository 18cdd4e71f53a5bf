package om.tikram.app.notify

import android.content.res.Resources
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import om.tikram.app.flow.muscatDay

/**
 * A piece of user-facing text described without a [android.content.Context]. Whoever holds a
 * [android.content.res.Resources] turns it into a string via [resolve].
 */
sealed class Text {
    /** A single string resource, with positional format [args] (each [Text] or a raw value). */
    data class Res(@StringRes val id: Int, val args: List<Any> = emptyList()) : Text()

    /** A plural string resource; [count] picks the variant. */
    data class Plural(@PluralsRes val id: Int, val count: Int, val args: List<Any> = emptyList()) :
        Text()

    /** A pre-resolved string passed straight through. */
    data class Raw(val value: String) : Text()

    /** Localized day naming of an ISO date, via [muscatDay] in the resources' locale. */
    data class Day(val iso: String) : Text()

    /** Join the non-blank resolved parts with [separator]. */
    data class Join(val parts: List<Text>, val separator: String = " · ") : Text()

    /**
     * Resolve against the caller's [resources]. Plural/format args that are themselves [Text]
     * are resolved recursively so nested pieces localize too.
     */
    fun resolve(resources: Resources): String = when (this) {
        is Raw -> value
        is Day -> muscatDay(iso, resources.configuration.locales[0]?.language ?: "en").ifBlank { iso }
        is Res -> resources.getString(id, *args.map { arg(resources, it) }.toTypedArray())
        is Plural -> resources.getQuantityString(id, count, *args.map { arg(resources, it) }.toTypedArray())
        is Join -> parts.map { it.resolve(resources) }.filter { it.isNotBlank() }.joinToString(separator)
    }

    /**
     * Format args must be resolved before they reach getString or getQuantityString, because a
     * nested Text passed as-is would be formatted through its data-class toString, giving
     * "Raw(value=...)". Any other value, such as an Int for a %d placeholder, passes through
     * unchanged, so the format strings still decide how it is shown.
     */
    private fun arg(resources: Resources, value: Any): Any =
        if (value is Text) value.resolve(resources) else value
}
