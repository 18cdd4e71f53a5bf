package om.tikram.app.data.model

import kotlin.text.Regex

/**
 * Accepts only well-formed job references. Current jobs use a short code like
 * `Q6WM-ST9Z`; the older legacy shape (base32 prefix, dash, positive number)
 * remains readable. Anything else reads as null.
 */
object JobRef {
    private const val PUBLIC_LENGTH = 9
    private val PUBLIC_SHAPE = Regex(
        "^[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4}$"
    )
    private val LEGACY_SHAPE = Regex("^[A-Z2-7]{10}(?:[A-Z2-7]{2})?-[1-9][0-9]{0,18}$")

    fun read(raw: String?): String? {
        val ref = raw?.trim() ?: return null
        val accepted = when (ref.length) {
            PUBLIC_LENGTH -> PUBLIC_SHAPE.matches(ref)
            in LEGACY_MIN_LENGTH..LEGACY_MAX_LENGTH -> isLegacyReference(ref)
            else -> false
        }
        return ref.takeIf { accepted }
    }

    /**
     * Nineteen digits can exceed Long.MAX_VALUE, so an overflowing number fails toLongOrNull and
     * is rejected.
     */
    private fun isLegacyReference(ref: String): Boolean =
        LEGACY_SHAPE.matches(ref) && ref.substringAfterLast('-').toLongOrNull()?.let { it > 0 } == true

    /**
     * The bounds follow the legacy shape: 10+1+1 = 12 up to 12+1+19 = 32.
     */
    private const val LEGACY_MIN_LENGTH = 12
    private const val LEGACY_MAX_LENGTH = 32
}
