package om.tikram.app.voice

/** Support log fields, written as one line of space-separated key=value pairs. */
data class PackSupportLog(val fields: Map<String, String>) {

    /**
     * Pairs follow the map's iteration order; an empty map gives an empty line.
     */
    fun line(): String = fields.entries.joinToString(" ") { "${it.key}=${it.value}" }
}
