package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.StylePreferences

/**
 * Saves [next] as the style of this one job. [done] gets the style the server saved, or null with
 * true when the job can no longer change (a conflict: the job has moved past its choices).
 */
fun FlowModel.saveJobStyle(specId: String, next: StylePreferences, done: (StylePreferences?, Boolean) -> Unit) {
    if (styleSaving) return
    styleSaving = true
    launchAction(onFail = { styleSaving = false }) {
        try {
            val saved = backend.ask.saveJobPreferences(specId, next)
            styleSaving = false
            done(saved, false)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: TikramApiException) {
            if (e.status != 409) throw e
            styleSaving = false
            done(null, true)
        }
    }
}
