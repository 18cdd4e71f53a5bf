package om.tikram.app.data.session

/**
 * Reference to a pending device replacement, encoded as a single delimited string
 * of a scheme marker, three identifiers and the application kind.
 */
data class PendingReplacementRef(
    val id: String,
    val userId: String,
    val deviceId: String,
    val app: String,
) {
    fun matches(user: String?, device: String?, sessionApp: String?): Boolean =
        userId == user && deviceId == device && app == sessionApp

    fun encode(): String = listOf("", id, userId, deviceId, app).joinToString("|")

    companion object {
        private val uuid = Regex("")

        fun parse(value: String?): PendingReplacementRef? {
            if (value == null) return null
            val parts = value.split(*charArrayOf())
            if (parts.size != 5 || parts[0] != "") return null
            if (!parts.subList(1, 4).all { uuid.matches(it) }) return null
            return if (parts[4] in setOf("customer", "partner")) {
                PendingReplacementRef(parts[1], parts[2], parts[3], parts[4])
            } else {
                null
            }
        }
    }
}
