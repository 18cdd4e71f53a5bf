package om.tikram.app.feature.places

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A place choice that could not be saved, serialised so a later resume can restore it for the
 * context it was made in. Pinning it to a context means a choice made for one context cannot land
 * on another.
 */
internal data class PendingPlace(
    val contextKey: String,
    val threadId: String?,
    val specId: String?,
    val choice: JobPlaceChoice,
) {
    /**
     * Whether this drop belongs to the session about to resume: the [contextKey] must match, and
     * so must either a non-null [threadId] or a non-null [specId]. A null key never matches, so a
     * drop stored with both keys null is never adopted.
     */
    fun isFor(contextKey: String, threadId: String?, specId: String?): Boolean =
        contextKey == this.contextKey &&
            ((threadId != null && threadId == this.threadId) ||
                (specId != null && specId == this.specId))

    fun encode(): String {
        val head =
            listOf(
                VERSION,
                contextKey,
                threadId.orEmpty(),
                specId.orEmpty(),
            )
        val tail =
            when (val c = choice) {
                is JobPlaceChoice.Saved -> listOf(KIND_SAVED, c.homeId)
                is JobPlaceChoice.Once ->
                    listOf(
                        KIND_ONCE,
                        c.pin.lat.toString(),
                        c.pin.lng.toString(),
                        c.pin.label,
                        c.pin.area.orEmpty(),
                    )
            }
        // Each field is URL-encoded, so a newline in a label becomes %0A and cannot split fields.
        // A null id is written as empty and decodes back to null.
        return (head + tail).joinToString(SEPARATOR) { URLEncoder.encode(it, "UTF-8") }
    }

    companion object {
        /**
         * Changing this makes every drop written under the old value decode to null.
         */
        private const val VERSION = "1"
        private const val KIND_SAVED = "saved"
        private const val KIND_ONCE = "once"
        private const val SEPARATOR = "\n"

        /** Null for a missing, unknown-version or malformed value — a corrupt drop is no drop. */
        fun decode(text: String?): PendingPlace? {
            if (text.isNullOrEmpty()) return null
            val fields = text.split(SEPARATOR).map { URLDecoder.decode(it, "UTF-8") }
            // There are four head fields, then the kind and at least one value. Each kind then
            // checks its exact count: 6 for saved and 9 for once.
            if (fields.size < 6 || fields[0] != VERSION) return null
            val contextKey = fields[1]
            if (contextKey.isEmpty()) return null
            val choice =
                when (fields[4]) {
                    KIND_SAVED -> {
                        if (fields.size != 6 || fields[5].isEmpty()) return null
                        JobPlaceChoice.Saved(fields[5])
                    }
                    KIND_ONCE -> {
                        if (fields.size != 9) return null
                        val lat = fields[5].toDoubleOrNull()
                        val lng = fields[6].toDoubleOrNull()
                        // Coordinates that do not parse or that fail validPin reject the whole
                        // drop.
                        if (lat == null || lng == null || !validPin(lat, lng)) return null
                        JobPlaceChoice.Once(
                            OncePin(lat, lng, fields[7], fields[8].ifEmpty { null }),
                        )
                    }
                    else -> return null
                }
            return PendingPlace(
                contextKey = contextKey,
                threadId = fields[2].ifEmpty { null },
                specId = fields[3].ifEmpty { null },
                choice = choice,
            )
        }
    }
}
