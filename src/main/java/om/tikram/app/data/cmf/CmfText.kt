/*
 * Turns a CmfValue tree into text: render creates one StringBuilder and append walks the tree
 * recursively into it, writing lists as [..] and objects as {key: value} pairs.
 */
package om.tikram.app.data.cmf

/** A human-readable rendering for debugging and tests. */
object CmfText {
    fun render(value: CmfValue): String {
        val sb = StringBuilder()
        append(sb, value)
        return sb.toString()
    }

    private fun append(sb: StringBuilder, value: CmfValue) {
        when (value) {
            is CmfInt -> sb.append(value.value)
            is CmfDouble -> sb.append(value.value)
            is CmfBool -> sb.append(value.value)
            is CmfString -> sb.append('"').append(value.value.replace("\"", "\\\"")).append('"')
            is CmfList -> {
                sb.append('[')
                // A separator goes before each item after the first, so an empty list renders as
                // [] and no comma trails.
                value.items.forEachIndexed { i, v ->
                    if (i > 0) sb.append(", ")
                    append(sb, v)
                }
                sb.append(']')
            }
            is CmfObject -> {
                sb.append('{')
                var first = true
                // Keys are written unquoted, in the object's stored field order.
                for ((k, v) in value.fields) {
                    if (!first) sb.append(", ")
                    first = false
                    sb.append(k).append(": ")
                    append(sb, v)
                }
                sb.append('}')
            }
        }
    }
}
