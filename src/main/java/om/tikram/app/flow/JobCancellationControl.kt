/*
 * Runs the given suspending request directly and returns its result unchanged.
 */
package om.tikram.app.flow

internal suspend fun <T> scopedCancellationRequest(
    request: suspend () -> T
): T = request()
