/*
 * Returns a closure that calls beginDescribeStartCurrent with the captured owner, model, epochs
 * and context on every invocation.
 */
package om.tikram.app.flow

internal fun beginDescribeStartCheck(
    owner: String, model: FlowModel, entryEpoch: Long, generation: Long,
    contextKey: String, contextVersion: Long,
): () -> Boolean = {
    beginDescribeStartCurrent(owner, model, entryEpoch, generation, contextKey, contextVersion)
}
