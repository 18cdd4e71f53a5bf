package om.tikram.app.data.session

/**
 * Raw string storage for the loose session-adjacent keys listed in the
 * companion.
 */
interface LocalStore {
    /** Returns null when absent. */
    fun get(key: String): String?

    /** Null removes the record. */
    fun put(key: String, value: String?)

    /** Writes [value] durably and reports whether it did; stores without
     *  durable writes return false. */
    fun putDurable(key: String, value: String?): Boolean = false

    /** Clears records by writing null. */
    fun remove(vararg keys: String) {
        // An empty call writes nothing.
        keys.forEach { put(it, null) }
    }

    companion object {
        /**
         * These strings are the stored record names; renaming one leaves records already written
         * under the old name unread.
         */
        const val INSTALL_ID = "install_id"
        const val PIN_HASH = "pin_hash"
        const val PIN_SALT = "pin_salt"
        const val PIN_ITERATIONS = "pin_iterations"
        const val PIN_UNLOCK_STATE = "pin_unlock_state"
        const val USER_ID = "user_id"
        const val SESSION_APP = "session_app"
        const val SESSION_NEXT = "session_next"
        const val DEVICE_ID = "device_id"
        const val DEVICE_REGISTERED = "device_registered"
        const val CONTEXTS_CMF = "contexts_cmf"
        const val ACTIVE_CONTEXT = "active_context"
        const val PENDING_DEVICE_REPLACEMENT = "pending_device_replacement"
    }
}
