/*
 * Wall-clock milliseconds, offered as a () -> Long function object.
 */
package om.tikram.app.data.msg

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
