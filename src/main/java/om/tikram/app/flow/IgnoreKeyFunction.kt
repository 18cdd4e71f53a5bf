/*
 * One shared function object that accepts a single String, ignores it, and always returns null.
 */
package om.tikram.app.flow

private object IgnoreKeyFunction : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
