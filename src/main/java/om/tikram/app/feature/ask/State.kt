package om.tikram.app.feature.ask

import om.tikram.app.R

/**
 * String resource for the name of the given sender kind, or null when it has none.
 */
fun chatSpeakerNameResource(senderKind: String?): Int? = when (senderKind) {
    "concierge" -> R.string.karim
    else -> null
}
