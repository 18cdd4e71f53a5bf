/*
 * Singleton object whose call operator ignores both arguments and returns null.
 */
package om.tikram.app.data.net

internal object TikramClientUnusedKeyLookup {
    /**
     * The return type is inferred as Nothing?, so every call yields null.
     */
    operator fun invoke(key: String, generation: Long) = null
}
