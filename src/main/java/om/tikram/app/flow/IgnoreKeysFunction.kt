/*
 * One shared function object that accepts two Strings, ignores both, and always returns null.
 */
package om.tikram.app.flow

private object IgnoreKeysFunction : (String, String) -> Nothing? {
    override fun invoke(first: String, second: String): Nothing? = null
}
