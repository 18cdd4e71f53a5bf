package om.tikram.app.data.session

class MemoryLocalStore(initial: Map<String, String> = emptyMap()) : LocalStore {
    /**
     * The map is copied, so later changes to the caller's map do not reach this store.
     */
    private val values = HashMap(initial)
    @Synchronized override fun get(key: String): String? = values[key]
    @Synchronized override fun put(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }

    /** An in-memory map has no separate durable tier: every put counts as
     *  durable, so this always reports success. */
    @Synchronized override fun putDurable(key: String, value: String?): Boolean {
        // Java monitors are reentrant, so calling the synchronized put while holding the lock does
        // not deadlock.
        put(key, value)
        return true
    }
}
