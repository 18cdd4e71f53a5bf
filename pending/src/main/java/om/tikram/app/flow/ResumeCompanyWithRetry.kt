/*
 * Runs the resume-company request through withBusinessHoursRequest for the given scope. On success
 * it calls the model's retry, and on error it shows a failure notice, but in both cases only while
 * that scope is still current. The resumingCompany flag is cleared on every exit.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import om.tikram.app.R
import om.tikram.app.feature.roles.ProMeStatusScope

internal suspend fun resumeCompanyWithRetry(
    model: FlowModel,
    requestScope: ProMeStatusScope,
    resumingCompany: MutableState<Boolean>,
) {
    try {
        try {
            withBusinessHoursRequest(
                model.backend.ask,
                requestScope.authGeneration,
                requestScope.contextKey,
                { isCurrentProMeScope(model, requestScope) },
            ) { resumeCompanyRequest(model) }
            if (isCurrentProMeScope(model, requestScope)) model.retry()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it propagates instead of turning into a failure notice.
            throw cause
        } catch (error: Throwable) {
            if (isCurrentProMeScope(model, requestScope)) {
                model.setNotice(Notice(R.string.rl_resume_failed))
            }
        }
    } finally {
        resumingCompany.value = false
    }
}
