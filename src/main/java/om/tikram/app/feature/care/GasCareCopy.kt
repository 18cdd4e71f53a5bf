package om.tikram.app.feature.care

import java.util.Locale

// Text shown for the gas task must contain REQUIRED and none of BANNED.
object GasCareCopy {
    const val REQUIRED = "does not ask you to handle the gas"

    val BANNED = listOf(
        "yourself", "tighten", "valve", "smell", "bend", "flex",
        "leak", "emergency", "9999", "danger", "shut off",
    )

    fun allows(text: String): Boolean {
        // Locale.US keeps lowercasing fixed whatever the device locale is; REQUIRED and BANNED are
        // already lowercase.
        val body = text.lowercase(Locale.US)
        // Plain substring test, so "leaking" or "bending" is also rejected.
        return body.contains(REQUIRED) && BANNED.none { body.contains(it) }
    }
}
