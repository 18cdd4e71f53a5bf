package om.tikram.app.feature.feedback

/**
 * Reduces a request path to its shape, so a report never carries a value.
 *
 * Each segment is checked in this order:
 *  1. a UUID                                    → `{id}`
 *  2. all digits                                → `{n}`
 *  3. hex of 16+                                → `{hex}`
 *  4. a segment after `blobs`, or a token of 20+ → `{token}`
 *  5. otherwise                                 → the segment is kept
 */
object RouteTemplate {
    private val UUID_RE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    private val NUMBER_RE = Regex("^[0-9]+$")
    private val HEX_RE = Regex("^[0-9a-fA-F]{16,}\$")

    /** Letters, digits, `-` and `_`, at least 20 long. */
    private val TOKEN_RE = Regex("^[A-Za-z0-9_-]{20,}$")

    fun of(path: String): String {
        // A query string is not part of the shape.
        val segments = path.substringBefore('?').split('/').filter { it.isNotEmpty() }
        // /v1/devices/{id} -> devices/{id}
        val trimmed = if (segments.firstOrNull() == "v1") segments.drop(1) else segments

        // Empty segments are already dropped, so "/a//b/" gives "a/b".
        return trimmed
            .mapIndexed { i, seg ->
                val afterBlobs = i > 0 && trimmed[i - 1] == "blobs"
                // Order matters: all-digit segments of 16 or more also match HEX_RE, so NUMBER_RE
                // must come first; hex of 20 or more becomes {hex}, not {token}. Example:
                // "/v1/users/42/blobs/a1?x=1" gives "users/{n}/blobs/{token}".
                when {
                    UUID_RE.matches(seg) -> "{id}"
                    NUMBER_RE.matches(seg) -> "{n}"
                    HEX_RE.matches(seg) -> "{hex}"
                    // Blob names and long token-like segments are masked.
                    afterBlobs || TOKEN_RE.matches(seg) -> "{token}"
                    else -> seg
                }
            }.joinToString("/")
    }
}
