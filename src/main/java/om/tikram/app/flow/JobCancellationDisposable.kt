/*
 * On dispose, clears the model's confirmed cancellation for the scope; null scope does nothing.
 */
package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

class JobCancellationDisposable(
    private val scope: JobCancellationScope?,
    private val model: FlowModel,
) : DisposableEffectResult {
    override fun dispose() { scope?.let(model::clearConfirmedJobCancellation) }
}
